// Stand-in for the form validation library the app was written against (not served by any
// registry here): checks a screen's annotated text fields in their order.
package eu.inmite.android.lib.validations.form;

import android.widget.TextView;

import eu.inmite.android.lib.validations.form.annotations.MinLength;
import eu.inmite.android.lib.validations.form.annotations.NotEmpty;
import eu.inmite.android.lib.validations.form.annotations.RegExp;
import eu.inmite.android.lib.validations.form.callback.SimpleErrorPopupCallback;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class FormValidator {

    private FormValidator() {
    }

    /**
     * Runs every rule on the target's annotated fields by ascending order. The first rule that
     * fails is shown through the callback and validation stops there.
     */
    public static boolean validate(Object target, SimpleErrorPopupCallback callback) {
        List<Rule> rules = new ArrayList<>();
        for (Field field : target.getClass().getDeclaredFields()) {
            for (Annotation annotation : field.getAnnotations()) {
                if (annotation instanceof NotEmpty || annotation instanceof RegExp || annotation instanceof MinLength) {
                    rules.add(new Rule(field, annotation));
                }
            }
        }
        rules.sort(Comparator.comparingInt(Rule::order));

        for (Rule rule : rules) {
            TextView view = rule.view(target);
            if (view != null && !rule.passes(view.getText().toString())) {
                callback.validationFailed(view, rule.messageId());
                return false;
            }
        }
        return true;
    }

    private static final class Rule {
        private final Field field;
        private final Annotation annotation;

        Rule(Field field, Annotation annotation) {
            this.field = field;
            this.annotation = annotation;
        }

        TextView view(Object target) {
            try {
                field.setAccessible(true);
                return (TextView) field.get(target);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        int order() {
            if (annotation instanceof NotEmpty) return ((NotEmpty) annotation).order();
            if (annotation instanceof RegExp) return ((RegExp) annotation).order();
            return ((MinLength) annotation).order();
        }

        int messageId() {
            if (annotation instanceof NotEmpty) return ((NotEmpty) annotation).messageId();
            if (annotation instanceof RegExp) return ((RegExp) annotation).messageId();
            return ((MinLength) annotation).messageId();
        }

        boolean passes(String text) {
            if (annotation instanceof NotEmpty) return !text.trim().isEmpty();
            if (annotation instanceof RegExp) return text.matches(((RegExp) annotation).value());
            return text.length() >= ((MinLength) annotation).value();
        }
    }
}
