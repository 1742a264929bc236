/*
 * Shows a logged-in user's point totals for a month chosen in a spinner: four personal values and
 * four group values. The spinner's adapter builds a list of up to nine months around the current
 * one, with Italian labels. Selecting an entry stores it in currentMonth and fetches that month's
 * Bonus over the network. Swipe-to-refresh and returning to the screen repeat the fetch for
 * currentMonth, and each response updates the eight text views only while the activity is still
 * alive.
 */
package it.talnolia.mobile.n21.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.dao.Bonus;
import it.talnolia.mobile.n21.network.NetworkErrorHandler;
import it.talnolia.mobile.n21.network.NetworkInterface;
import it.talnolia.mobile.n21.network.NetworkManager;
import it.talnolia.mobile.n21.network.response.ErrorObject;
import it.talnolia.mobile.n21.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivityNav extends NavBaseActivity {

    private AppCompatSpinner monthSpinner;
    /**
     * Lower bound in epoch milliseconds for the months offered; a month whose computed instant
     * falls before it is left out of the list.
     */
    private final long primoMarzo2018 = 1519862400000L;
    private AppCompatTextView spPersonal;
    private AppCompatTextView cepPersonal;
    private AppCompatTextView bbsPersonal;
    private AppCompatTextView wesPersonal;
    private AppCompatTextView spGruppo;
    private AppCompatTextView cepGruppo;
    private AppCompatTextView bbsGruppo;
    private AppCompatTextView wesGruppo;
    private SwipeRefreshLayout swiperefresh;
    private MonthModel currentMonth;
    float imgRate = 0.2295f;

    /**
     * True only between onCreate and the first onStart after it.
     */
    private boolean fromOnCreate = false;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated into the container provided by NavBaseActivity instead of being
        // set with setContentView.
        getLayoutInflater().inflate(R.layout.activity_main, container);
        fromOnCreate = true;
        bind();
        setListeners();
        setBack();
        headerTitle.setText(getString(R.string.segni_vitali));
        MonthSpinnerAdapter monthSpinnerAdapter = new MonthSpinnerAdapter(getBaseContext(), R.layout.month_row_layout);
        monthSpinner.setAdapter(monthSpinnerAdapter);
        // Index 4 is the current month, because the list runs from four months ahead down to four
        // back and any skipped early months can only be at its end. This selection triggers
        // onItemSelected, which loads the data.
        monthSpinner.setSelection(4);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A later onStart, such as on coming back from another screen, reloads the last chosen
        // month. The first onStart after onCreate is skipped, because the spinner selection
        // already sends that request.
        if(currentMonth != null && !fromOnCreate){
            getDataByMonth(currentMonth);
        }
        fromOnCreate = false;
    }

    private void setListeners() {
        monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                MonthSpinnerAdapter adapter = (MonthSpinnerAdapter) adapterView.getAdapter();
                // The position indexes the adapter's own MonthModel list; ArrayAdapter's item
                // storage is empty.
                MonthModel month = adapter.getMonthsLabel().get(position);
                if(month != null){
                    currentMonth = month;
                    getDataByMonth(month);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        swiperefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(currentMonth != null) {
                    // A request is sent only if a month has been chosen and the second value of
                    // the connectivity pair is true. In every other branch the indicator is
                    // stopped at once, since no network callback would stop it.
                    if (Utils.NetworkUtil.getConnectivityStatus(MainActivityNav.this.getBaseContext()).second) {
                        getDataByMonth(currentMonth);
                    }else{
                        swiperefresh.setRefreshing(false);
                    }
                }else{
                    swiperefresh.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Sends the logged user's id with the month number (1 to 12) and the year text, and shows the
     * progress HUD until a callback arrives. A new API proxy is created from the shared Retrofit
     * instance on every call.
     */
    private void getDataByMonth(MonthModel monthModel) {
        NetworkInterface api = NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class);
        Call<Bonus> call = api.getDataByMonth(userLogged.getId(), monthModel.getMonth(), monthModel.getYear());
        showProgressHud();
        call.enqueue(new Callback<Bonus>() {
            @Override
            public void onResponse(Call<Bonus> call, Response<Bonus> response) {
                // A callback arriving after the activity is finishing or destroyed does nothing,
                // so views and dialogs of a closed screen are never touched.
                if(!isDestroyed() && !isFinishing()) {
                    dismissProgressHud();
                    swiperefresh.setRefreshing(false);
                    if (response.isSuccessful()) {
                        Bonus bonus = response.body();
                        // A successful response with no body shows 0 in all eight fields.
                        spPersonal.setText((bonus != null) ? "" + bonus.getSppts() : "0");
                        cepPersonal.setText((bonus != null) ? "" + bonus.getCeppts() : "0");
                        bbsPersonal.setText((bonus != null) ? "" + bonus.getBbspts() : "0");
                        wesPersonal.setText((bonus != null) ? "" + bonus.getWespts() : "0");
                        spGruppo.setText((bonus != null) ? "" + bonus.getGroupsppts() : "0");
                        cepGruppo.setText((bonus != null) ? "" + bonus.getGroupceppts() : "0");
                        bbsGruppo.setText((bonus != null) ? "" + bonus.getGroupbbspts() : "0");
                        wesGruppo.setText((bonus != null) ? "" + bonus.getGroupwespts() : "0");
                    } else {
                        // A non-successful response is decoded into an ErrorObject by
                        // NetworkErrorHandler and shown through the base activity.
                        ErrorObject errorObject = NetworkErrorHandler.getInstance().decodeError(response);
                        showResponseError(errorObject, null);
                    }
                }
            }

            @Override
            public void onFailure(Call<Bonus> call, Throwable t) {
                if(!isDestroyed() && !isFinishing()) {
                    swiperefresh.setRefreshing(false);
                    dismissProgressHud();
                    showResponseFailure(null);
                }
            }
        });
    }


    private void bind() {
        monthSpinner = findViewById(R.id.monthSpinner);
        spPersonal = findViewById(R.id.spValue);
        cepPersonal = findViewById(R.id.cepValue);
        bbsPersonal = findViewById(R.id.bbsValue);
        wesPersonal = findViewById(R.id.wesValue);
        spGruppo = findViewById(R.id.spValueGruppo);
        cepGruppo = findViewById(R.id.cepValueGruppo);
        bbsGruppo = findViewById(R.id.bbsValueGruppo);
        wesGruppo = findViewById(R.id.wesValueGruppo);
        swiperefresh = findViewById(R.id.swiperefresh);
    }


    /**
     * Keeps its own list of MonthModel and ignores the ArrayAdapter storage, so getCount must come
     * from monthsLabel.
     */
    private class MonthSpinnerAdapter extends ArrayAdapter<String> {
        private int layout;
        private List<MonthModel> monthsLabel;

        /**
         * The superclass gets no items, so only monthsLabel feeds the spinner. Month positions are
         * computed in CET, and labels use Italian month names with the first letter uppercased.
         */
        public MonthSpinnerAdapter(Context context, int layout){
            super(context, layout);
            this.layout = layout;
            monthsLabel = new ArrayList<>();
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("CET"));
            SimpleDateFormat monthNameDateFormat = new SimpleDateFormat("MMMM yyyy", Locale.ITALIAN);
            SimpleDateFormat yearDateFormat = new SimpleDateFormat("yyyy");

            // Nine months, from four months ahead back to four months ago, not earlier than March 2018
            calendar.add(Calendar.MONTH, 5);
            // Moving five months ahead, then stepping back one month before each use, gives
            // offsets +4 down to -4. With current month M, entry 0 is M+4, entry 4 is M and entry
            // 8 is M-4. Calendar.add carries the change across year boundaries.
            for(int i = 0; i < 9; i++){
                calendar.add(Calendar.MONTH, -1);
                if(calendar.getTimeInMillis() >= primoMarzo2018){
                    // Calendar.MONTH is zero-based, so one is added to send 1 for January.
                    monthsLabel.add(new MonthModel(Utils.firstLetterUppercase(monthNameDateFormat.format(calendar.getTime())), calendar.get(Calendar.MONTH) + 1, yearDateFormat.format(calendar.getTime())));
                }
            }
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            ObjectHolder objectHolder;
            if(convertView == null){
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.month_drop_down, parent, false);

                objectHolder = new ObjectHolder();
                objectHolder.monthLabel = convertView.findViewById(R.id.month_label);
                convertView.setTag(objectHolder);
            }else{
                objectHolder = (ObjectHolder) convertView.getTag();
            }

            objectHolder.monthLabel.setText(monthsLabel.get(position).getMonthLabel());
            objectHolder.monthLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

            return convertView;
        }

        @Override
        public int getCount() {
            return monthsLabel.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ObjectHolder objectHolder;
            if(convertView == null){
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(layout, parent, false);

                objectHolder = new ObjectHolder();
                objectHolder.monthLabel = convertView.findViewById(R.id.month_label);
                convertView.setTag(objectHolder);
            }else{
                objectHolder = (ObjectHolder) convertView.getTag();
            }

            objectHolder.monthLabel.setText(monthsLabel.get(position).getMonthLabel());
            objectHolder.monthLabel.setGravity(Gravity.CENTER);

            return convertView;
        }

        /**
         * Returns the live list, which the selection listener indexes by position.
         */
        public List<MonthModel> getMonthsLabel() {
            return monthsLabel;
        }

        public void setMonthsLabel(List<MonthModel> monthsLabel) {
            this.monthsLabel = monthsLabel;
        }

        public class ObjectHolder {
            TextView monthLabel;
        }
    }

    /**
     * A month offered by the spinner: its display label, its month number from 1 to 12 and its
     * year text formatted with yyyy, as passed to getDataByMonth.
     */
    private class MonthModel{

        private String monthLabel;
        private Integer month;
        private String year;

        public MonthModel(String monthLabel, Integer month, String year) {
            this.monthLabel = monthLabel;
            this.month = month;
            this.year = year;
        }

        public String getMonthLabel() {
            return monthLabel;
        }

        public void setMonthLabel(String monthLabel) {
            this.monthLabel = monthLabel;
        }

        public Integer getMonth() {
            return month;
        }

        public void setMonth(Integer month) {
            this.month = month;
        }

        public String getYear() {
            return year;
        }

        public void setYear(String year) {
            this.year = year;
        }
    }
}
