/*
 * Shows the signed-in user's payment history as a list that grows page by page. onCreateView
 * builds the list and runs a LoadBillingTask for page 1, and reaching the end of the list runs the
 * next page only when the last task has finished and the server has not yet marked the history
 * finished. Each task fetches one page in the background through the shared client and keeps the
 * JSON on itself. On the UI thread it then either shows the server's error in an alert or appends
 * each payment to the adapter and shows or hides the empty message. PaymentAdapter draws each
 * Payment as a direction label, a description, a signed and coloured amount, and a date.
 */
package com.velvotro.express.nickon.Fragments;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvotro.express.nickon.Activities.MainActivity;
import com.velvotro.express.nickon.Classes.Client;
import com.velvotro.express.nickon.Classes.Dialog;
import com.velvotro.express.nickon.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Billing extends Fragment {
  private TextView empty_message;
  /**
   * Copied from the server's "Finished" flag after each page; once true, the scroll listener
   * starts no more loads.
   */
  private boolean finished;
  /**
   * Copied from the server's "Empty" flag after each page; it decides whether empty_message is
   * shown.
   */
  private boolean empty;
  /**
   * One-based page number sent as the Page query parameter; it goes up by one before each further
   * load.
   */
  private int page;
  private int limit;

  /**
   * Latest load task; the scroll listener checks its status so that only one page loads at a time.
   */
  private LoadBillingTask load;
  private PaymentAdapter adapter;
  private RecyclerView billingList;
  private ArrayList<Payment> payments;

  /**
   * Set up in onCreate and shared by every LoadBillingTask, so every request carries the same ID
   * and token.
   */
  private Client client;
  /**
   * Replaced by each task's onPreExecute, so onPostExecute stops the dialog that its own run
   * started.
   */
  private Dialog dialog;

  public Billing() {
    super();
    this.page = 1;
    this.limit = 10;
    this.finished = false;
    this.empty = false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    setHasOptionsMenu(true);
    super.onCreate(savedInstanceState);
    this.client = new Client();
    // Requests are made as the user whose ID and token MainActivity.auth holds at this point.
    this.client.setID(MainActivity.auth.getID()).setToken(MainActivity.auth.getToken());
    this.dialog = new Dialog(this.getActivity());
  }

  @Override
  public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_billing, container, false);
    this.empty_message = (TextView) view.findViewById(R.id.empty_message);
    this.empty_message.setVisibility(View.GONE);
    this.billingList = (RecyclerView) view.findViewById(R.id.payments_list);
    final LinearLayoutManager layoutManager = new LinearLayoutManager(this.getActivity());
    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    this.billingList.setLayoutManager(layoutManager);
    // A new list for each view, handed to the adapter by reference, so adapter.add changes this
    // same list.
    this.payments = new ArrayList<Payment>();
    this.adapter = new PaymentAdapter(this.payments);
    this.billingList.setAdapter(adapter);
    this.billingList.setItemAnimator(new DefaultItemAnimator());
    this.billingList.setHasFixedSize(true);
    this.billingList.scrollToPosition(0);
    this.billingList.setOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // The end counts as reached when the visible rows plus the first visible index reach the
        // item count; with 10 items, 6 rows visible and the first at index 4, 6 + 4 >= 10 holds.
        boolean endHasBeenReached = layoutManager.getChildCount() + layoutManager.findFirstVisibleItemPosition() >= layoutManager.getItemCount();
        if (endHasBeenReached) {
          if (!Billing.this.finished) {
            // An AsyncTask runs only once, so a new task is made for each page, and only after the
            // last one is FINISHED so that no page is asked for twice.
            if (Billing.this.load.getStatus() == AsyncTask.Status.FINISHED) {
              // Page 1 comes from onCreateView, so the first scroll to the end asks for page 2,
              // the next one for page 3.
              Billing.this.page++;
              Billing.this.load = new LoadBillingTask();
              Billing.this.load.execute(page);
            }
          }
        }
      }
    });
    // A view made again on return from the back stack starts from page 1, like its new list.
    this.page = 1;
    this.finished = false;
    this.load = new LoadBillingTask();
    this.load.execute(this.page);
    return view;
  }

  /**
   * Loads one page of payments; the page number is the single parameter, and the parsed JSON
   * passes to onPostExecute through the response and result fields.
   */
  class LoadBillingTask extends AsyncTask<Integer, Void, List<Payment>> {
    private JSONObject response;
    private JSONObject result;

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      Billing.this.dialog = new Dialog(Billing.this.getActivity());
      Billing.this.dialog.startLoading(Billing.this.getString(R.string.modal_loading));
    }

    @Override
    protected List<Payment> doInBackground(Integer... params) {
      // params[0] is the page number built into the path, so page 3 asks for
      // "Billing/history?Page=3"; this runs off the UI thread.
      this.response = Billing.this.client.getJSON("Billing/history?Page=" + params[0]);
      // result stays null when the response has no "Result" object.
      if (this.response.has("Result")) {
        try {
          this.result = this.response.getJSONObject("Result");
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
      // The return value is not used; onPostExecute works from the response and result fields.
      return null;
    }

    @Override
    protected void onPostExecute(List<Payment> data) {
      // The dialog is stopped before the isAdded check, so it is closed even when the answer comes
      // after the screen was left.
      Billing.this.dialog.stopLoading();
      super.onPostExecute(data);
      // A screen left before the answer came has nothing to show it on.
      if (!Billing.this.isAdded()) return;
      // An "Error" object wins over any "Result" in the same response.
      if (this.response.has("Error")) {
        try {
          JSONObject err = this.response.getJSONObject("Error");
          String error;
          // Error number "1" shows the app's own invalid-page text; any other number shows the
          // server's "Message" as sent.
          switch (err.getString("Number")) {
            case "1": error = Billing.this.getString(R.string.error_billing_invalid_page); break;
            default: error = err.getString("Message"); break;
          }
          Billing.this.dialog.alert(Billing.this.getString(R.string.error_billing_title), error);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      } else {
        try {
          // Only the exact string "YES" counts as empty; a missing key or any other value means
          // not empty.
          Billing.this.empty = this.result.has("Empty") && this.result.getString("Empty").equals("YES");
          if (Billing.this.empty) {
            Billing.this.empty_message.setVisibility(View.VISIBLE);
          } else {
            Billing.this.empty_message.setVisibility(View.GONE);
          }
          Billing.this.finished = (this.result.has("Finished") && this.result.getString("Finished").equals("YES"));
          // A missing "Payments" array throws JSONException, which the catch below prints, leaving
          // the list as it was.
          JSONArray payments = this.result.getJSONArray("Payments");
          for (int i=0; i<payments.length(); i++) {
            JSONObject item = payments.getJSONObject(i);
            // Every field is required; a missing key throws and ends the loop, so items already
            // added before it stay in the list.
            Payment payment = new Payment()
              .setID(item.getString("payment_id"))
              .setAmount(item.getString("amount"))
              .setDirection(item.getString("direction"))
              .setDescription(item.getString("description"))
              .setStatus(item.getString("status"))
              .setDate(item.getString("date"));
            // Inserts at the current size, so each payment goes to the end, in the order the
            // server sent it.
            Billing.this.adapter.add(payment, Billing.this.adapter.payments.size());
          }
          // A full refresh after the batch, on top of the single-item notices that add has sent.
          Billing.this.adapter.notifyDataSetChanged();
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Binds Payment items to rows; it holds the same list object that Billing.payments points to.
   */
  class PaymentAdapter extends RecyclerView.Adapter<PaymentAdapter.ViewHolder> implements View.OnClickListener{
    private List<Payment> payments;
    private int selectedPos = 0;

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
      TextView description;
      TextView date;
      TextView amount;
      TextView direction;
      public ViewHolder (View item) {
        super(item);
        item.setClickable(true);
        // The holder is the row's context-menu listener, but its onCreateContextMenu adds no
        // items.
        item.setOnCreateContextMenuListener(this);
        this.description = (TextView) item.findViewById(R.id.description);
        this.date = (TextView) item.findViewById(R.id.date);
        this.amount = (TextView) item.findViewById(R.id.amount);
        this.direction = (TextView) item.findViewById(R.id.direction);
      }
      @Override
      public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
      }
    }

    public PaymentAdapter(List<Payment> payments) {
      this.payments = payments;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(Billing.this.getActivity()).inflate(R.layout.fragment_billing_one, parent, false);
      return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
      Payment payment = this.payments.get(position);
      String direction;
      // Any direction other than "IN" is shown as an outgoing payment.
      if (payment.Direction.equals("IN")) {
        direction = Billing.this.getString(R.string.label_payment_in);
      } else {
        direction = Billing.this.getString(R.string.label_payment_out);
      }
      holder.direction.setText(direction);
      String description;
      // An empty description is shown as "---".
      if (payment.Description.equals("")) {
        description = "---";
      } else {
        description = payment.Description;
      }
      holder.description.setText(description);
      if (payment.Direction.equals("IN")) {
        // The amount text is used as sent, with a sign and a dollar suffix: "12.50" coming in
        // shows as "+12.50$" in green, and going out as "-12.50$" in red.
        holder.amount.setText("+" + payment.Amount + "$");
        holder.amount.setTextColor(Color.parseColor("#33CC33"));
      } else {
        holder.amount.setText("-" + payment.Amount + "$");
        holder.amount.setTextColor(Color.parseColor("#FF3300"));
      }
      holder.date.setText(payment.Date);
    }

    @Override
    public int getItemCount() {
      return this.payments.size();
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * Inserts at position, moving later items down by one, and tells the view about that one row.
     */
    public void add(Payment payment, int position) {
      this.payments.add(position, payment);
      notifyItemInserted(position);
    }

    public void remove(Payment payment) {
      // Payment does not override equals, so only the same object is found here.
      int position = this.payments.indexOf(payment);
      this.payments.remove(position);
      notifyItemRemoved(position);
    }

    public void updateList(List<Payment> payments) {
      // Replaces only the adapter's reference; Billing.payments still points to the old list.
      this.payments = payments;
      notifyDataSetChanged();
    }

  }

  /**
   * Holds one payment's fields as the server's strings; each setter returns this so that calls can
   * be chained.
   */
  class Payment {
    public String ID;
    public String Date;
    public String Description;
    public String Direction;
    public String Amount;
    public String Status;
    public Payment setDescription(String description) {
      this.Description = description;
      return this;
    }
    public Payment setDirection(String direction) {
      this.Direction = direction;
      return this;
    }
    public Payment setDate(String date) {
      this.Date = date;
      return this;
    }
    public Payment setAmount(String amount) {
      this.Amount = amount;
      return this;
    }
    public Payment setID(String id) {
      this.ID = id;
      return this;
    }
    public Payment setStatus(String status) {
      this.Status = status;
      return this;
    }
    public Payment() {}
  }

}
