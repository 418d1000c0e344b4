/*
 * Shows news items in a list, each with a title and a short HTML text. onCreateView builds the
 * list and runs one LoadNewsTask for the current page, and its scroll listener starts no further
 * loads. The task creates a Client with the auth ID and token, fetches the page in the background,
 * and parses it there into NewsOne items, also setting the finished flag. On the UI thread the
 * items are appended to the adapter, and an empty result marks the list finished. NewsAdapter
 * draws each item's HTML in a WebView and uses its numeric ID as the row view's id.
 */
package com.velvotro.express.nickon.Fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.velvotro.express.nickon.Activities.MainActivity;
import com.velvotro.express.nickon.Classes.Client;
import com.velvotro.express.nickon.Classes.Dialog;
import com.velvotro.express.nickon.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class News extends Fragment {
  /**
   * Page number sent as the Page query parameter; it starts at 1 and nothing shown changes it.
   */
  private int page;
  /**
   * Used only as the starting capacity of each parsed page list.
   */
  private int limit;
  /**
   * Set from the server's "Finished" flag in the background, and set to true on the UI thread when
   * a load returns nothing.
   */
  private boolean finished;

  private RecyclerView newsList;
  /**
   * Created anew in each onCreateView and shared with the adapter, which appends to it.
   */
  private ArrayList<NewsOne> news;
  private NewsAdapter adapter;

  private LoadNewsTask load;

  public News() {
    super();
    this.limit = 10;
    this.page = 1;
    this.finished = false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    setHasOptionsMenu(true);
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_news, container, false);
    this.newsList = (RecyclerView) view.findViewById(R.id.news_list);
    final LinearLayoutManager layoutManager = new LinearLayoutManager(this.getActivity());
    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    this.newsList.setLayoutManager(layoutManager);
    this.news = new ArrayList<NewsOne>();
    this.adapter = new NewsAdapter(this.news);
    this.newsList.setAdapter(this.adapter);
    this.newsList.setItemAnimator(new DefaultItemAnimator());
    this.newsList.setHasFixedSize(true);
    this.newsList.scrollToPosition(0);
    this.newsList.setOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
      }
    });
    // An AsyncTask runs only once, so each view gets its own task.
    this.load = new LoadNewsTask();
    this.load.execute(this.page);
    return view;
  }

  /**
   * Fetches and parses one page in the background and hands the items to onPostExecute as its
   * result.
   */
  class LoadNewsTask extends AsyncTask<Integer, Void, List<NewsOne>> {
    private Client client;
    private Dialog dialog;
    private JSONObject response;
    private JSONObject result;

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      this.dialog = new Dialog(News.this.getActivity());
      this.dialog.startLoading(News.this.getString(R.string.modal_loading));
    }

    @Override
    protected List<NewsOne> doInBackground(Integer... params) {
      List<NewsOne> result;
      // A new client for each run, carrying the ID and token that MainActivity.auth holds at that
      // moment.
      this.client = new Client();
      this.client.setID(MainActivity.auth.getID()).setToken(MainActivity.auth.getToken());
      this.response = this.client.getJSON("News/get?Page=" + params[0]);
      try {
        if (this.response.has("Result")) {
          this.result = this.response.getJSONObject("Result");
          // Only the exact string "YES" sets finished; a missing key or any other value clears it.
          News.this.finished = (this.result.has("Finished") && this.result.getString("Finished").equals("YES"));
          JSONArray news = this.result.getJSONArray("News");

          // With limit at 10 the list starts with room for 10 items and grows if the server sends
          // more.
          result = new ArrayList<NewsOne>(News.this.limit);
          System.out.println("OK\n\n\n");
          for (int i = 0; i < news.length(); i++) {
            JSONObject item = news.getJSONObject(i);
            // ID, Title and Short are each required; a missing key throws and the whole page is
            // dropped for an empty list.
            result.add(new NewsOne()
              .setID(item.getString("ID"))
              .setTitle(item.getString("Title"))
              .setShort(item.getString("Short"))
            );
          }

          return result;
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
      // A response without "Result" or with bad JSON gives an empty list, which onPostExecute
      // treats as finished.
      return Collections.emptyList();
    }

    @Override
    protected void onPostExecute(List<NewsOne> data) {
      this.dialog.stopLoading();
      super.onPostExecute(data);
      // Assumes the background step returned a list, which every path of doInBackground does.
      if (data.isEmpty()) {
        News.this.finished = true;
      } else {
        for (int i=0; i<data.size(); i++) {
          NewsOne item = data.get(i);
          // Appends at the current size, keeping the server's order, one inserted-row notice per
          // item.
          News.this.adapter.add(item, News.this.adapter.news.size());
        }
      }
    }
  }

  class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.ViewHolder> implements View.OnClickListener {
    private List<NewsOne> news;

    public class ViewHolder extends RecyclerView.ViewHolder {
      TextView Title;
      WebView Web;
      TextView Short;

      public ViewHolder (View item) {
        super(item);
        item.setClickable(true);
        item.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            System.out.println("CLICK");
          }
        });
        this.Title = (TextView) item.findViewById(R.id.title);
        this.Web = (WebView) item.findViewById(R.id.webView);
      }
    }

    public NewsAdapter(List<NewsOne> news) {
      this.news = news;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(News.this.getActivity()).inflate(R.layout.fragment_news_one, parent, false);
      return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
      NewsOne newsOne = this.news.get(position);
      // The style rule sets every element to 10px before the server's HTML, so a short text
      // "<p>Hi</p>" is shown at that size.
      String html = "<style>*{font-size:10px;}</style>" + newsOne.Short;
      // Empty base and history URLs; the HTML is loaded as a string, not fetched from an address.
      holder.Web.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
      holder.Title.setText(newsOne.Title);
      // The ID has to be a decimal integer string: "42" gives the row view id 42, and a value like
      // "a1" throws NumberFormatException.
      holder.itemView.setId(Integer.parseInt(newsOne.ID));
    }

    @Override
    public int getItemCount() {
      return this.news.size();
    }

    @Override
    public void onClick(View view) {

    }

    public void add(NewsOne newsOne, int position) {
      this.news.add(position, newsOne);
      notifyItemInserted(position);
    }

    public void remove(NewsOne newsOne) {
      // NewsOne does not override equals, so only the same object is found here.
      int position = this.news.indexOf(newsOne);
      this.news.remove(position);
      notifyItemRemoved(position);
    }

    public void updateList(List<NewsOne> news) {
      // Replaces only the adapter's reference; News.news still points to the old list.
      this.news = news;
      notifyDataSetChanged();
    }

  }

  /**
   * Holds one news item's strings as received, with Short as the HTML to display; each setter
   * returns this for chaining.
   */
  class NewsOne {
    public String ID;
    public String Title;
    public String Short;
    public String Full;
    public NewsOne setID(String id) {
      this.ID = id;
      return this;
    }
    public NewsOne setTitle(String title) {
      this.Title = title;
      return this;
    }
    public NewsOne setShort(String shortText) {
      this.Short = shortText;
      return this;
    }
    public NewsOne setFull(String full) {
      this.Full = full;
      return this;
    }
    public NewsOne() {}
  }

}
