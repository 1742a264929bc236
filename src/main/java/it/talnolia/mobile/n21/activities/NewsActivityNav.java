/*
 * Shows a list of news items inside the base navigation screen. onCreate inflates the news layout
 * into the inherited container, sets the back button and title, attaches an empty adapter and
 * starts the fetch. A successful response replaces the adapter's list and toggles the empty-state
 * label. An error response goes through NetworkErrorHandler to showResponseError, and a network
 * failure goes to showResponseFailure.
 */
package it.talnolia.mobile.n21.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.dao.News;
import it.talnolia.mobile.n21.network.NetWorkErrorInterface;
import it.talnolia.mobile.n21.network.NetworkErrorHandler;
import it.talnolia.mobile.n21.network.NetworkInterface;
import it.talnolia.mobile.n21.network.NetworkManager;
import it.talnolia.mobile.n21.network.response.ErrorObject;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NewsActivityNav extends NavBaseActivity {

    private RecyclerView newsRecyclerView;
    private AppCompatTextView emptyLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // container is bound by the base onCreate, so this must follow the super call.
        getLayoutInflater().inflate(R.layout.activity_news,container);
        // Both classes declare bind() as private, so this does not override the base one; it binds
        // only the views of activity_news.
        bind();
        setBack();
        headerTitle.setText(getString(R.string.news));
        newsRecyclerView.setLayoutManager(new LinearLayoutManager(getBaseContext(), RecyclerView.VERTICAL, false));
        // Attached empty so the list draws nothing until getNews delivers data.
        newsRecyclerView.setAdapter(new NewsAdapter());
        getNews();
    }

    private void getNews(){
        Call<List<News>> call = NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class).getNews();
        showProgressHud();
        call.enqueue(new Callback<List<News>>() {
            @Override
            public void onResponse(Call<List<News>> call, Response<List<News>> response) {
                // The response may arrive after the screen has closed; returning here avoids
                // touching its views.
                if(isDestroyed() || isFinishing())
                    return;
                dismissProgressHud();
                if(response.isSuccessful()){
                    // A null body and an empty list both show the empty label; any item hides it.
                    emptyLayout.setVisibility((response.body()==null || response.body().isEmpty())?View.VISIBLE:View.GONE);
                    ((NewsAdapter)newsRecyclerView.getAdapter()).setNewsList(response.body());
                }else{
                    // The handler decodes the failed response and passes the resulting ErrorObject
                    // to the listener, which shows it without a retry action.
                    NetworkErrorHandler.getInstance().errorHandler(response, new NetWorkErrorInterface() {
                        @Override
                        public void decodeNetWorkErrorListener(Integer errorCode, ErrorObject errorResponse) {
                            showResponseError(errorResponse,null);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<List<News>> call, Throwable t) {
                if(isDestroyed() || isFinishing())
                    return;
                dismissProgressHud();
                showResponseFailure(null);
            }
        });
    }

    private void bind(){
        newsRecyclerView = findViewById(R.id.newsRecyclerView);
        emptyLayout = findViewById(R.id.emptyLayout);
    }

    private class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.Viewholder>{

        private List<News> newsList;

        public NewsAdapter() {
            this.newsList = new ArrayList<>();
        }

        @Override
        public Viewholder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Viewholder(getLayoutInflater().inflate(R.layout.news_row,parent,false));
        }

        @Override
        public void onBindViewHolder(Viewholder holder, int position) {
            News item=newsList.get(position);
            // Null entries in the list are skipped and leave the holder's texts unset by this
            // bind.
            if(item!=null){
                holder.data.setText(item.getDataFormattata());
                holder.news.setText(item.getBody());
                holder.titolo.setText(item.getTitle());
            }
        }

        @Override
        public int getItemCount() {
            return newsList.size();
        }

        public void setNewsList(List<News> list) {
            // A null list becomes an empty one, so getItemCount returns 0 instead of failing; a
            // non-null list is kept by reference.
            this.newsList=list==null?new ArrayList<News>():list;
            notifyDataSetChanged();
        }

        public class Viewholder extends RecyclerView.ViewHolder{
            private AppCompatTextView data,news,titolo;
            public Viewholder(View itemView) {
                super(itemView);
                data=itemView.findViewById(R.id.dataNews);
                news=itemView.findViewById(R.id.news);
                titolo=itemView.findViewById(R.id.titoloNews);
            }

        }
    }
}
