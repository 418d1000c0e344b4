package com.velvotro.express.nickon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvotro.express.nickon.Activities.Auth.Login;
import com.velvotro.express.nickon.Activities.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command's host, not a test (run it with -Dtest=AppLauncher): starts the stub service
 * with its seed data, points the app at it and launches MainActivity as a device would. With
 * -Dlogin and -Dpass it types them into the Login screen and presses its button. It prints the
 * texts of the screen in front and saves a picture of it as target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher extends AppHarness {

    @Test
    public void launch() throws Exception {
        MainActivity main = launch(MainActivity.class);
        Activity front = shadowOf(main).peekNextStartedActivity() != null ? follow(main) : main;
        String login = System.getProperty("login");
        if (front instanceof Login && login != null) {
            ((TextView) front.findViewById(R.id.email)).setText(login);
            ((TextView) front.findViewById(R.id.password)).setText(System.getProperty("pass", ""));
            front.findViewById(R.id.login_button).performClick();
            idle();
            if (front.isFinishing()) {
                shadowOf(main).receiveResult(front.getIntent(), Activity.RESULT_OK, null);
                idle();
                front = main;
            }
        }
        show(front);
    }

    private static void show(Activity front) throws Exception {
        View root = front.getWindow().getDecorView();
        System.out.println("Screen: " + front.getClass().getSimpleName());
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) System.out.println("  " + shown);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
