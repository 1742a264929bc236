/*
 * Lists the logged-in user's shipping addresses fetched from the server and lets the user add one,
 * delete one or mark one as preferred. onStart calls getAddress each time the activity becomes
 * visible, so coming back from the add screen reloads the list. getAddress hands a successful
 * response to loadAddress, which switches between the list and an empty-state view and submits the
 * rows to a ListAdapter diffed with Address.ADDRESS_DIFF_UTIL. A row tap calls makePreferred and
 * the delete icon calls deleteAddress; each shows a progress hud, sends one request and on success
 * calls getAddress to fetch the whole list again rather than edit it locally. Every network
 * callback first checks that the activity is neither destroyed nor finishing.
 */
package it.talnolia.mobile.n21.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.dao.Address;
import it.talnolia.mobile.n21.network.NetworkInterface;
import it.talnolia.mobile.n21.network.NetworkManager;

import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ListaIndirizziSpedizioneActivity extends NavBaseActivity {

    private Button addIndirizzoButton;
    private RecyclerView indirizziRecyclerview;
    private TextView noAddressView;
    /**
     * Assigned in setRecyclerView and later fed by loadAddress through submitList.
     */
    private IndirizziAdapter indirizziAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_lista_indirizzi_spedizione, container);
        // Views must be bound before setRecyclerView and setaddIndirizzoButton use them.
        bindViews();
        setRecyclerView();
        setaddIndirizzoButton();
        setBack();
        headerTitle.setText(getString(R.string.indirizzi));
    }

    private void setaddIndirizzoButton() {
        addIndirizzoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No result is read back from the add screen; onStart refetches the list when this
                // activity shows again.
                Intent intent = new Intent(getBaseContext(), AddIndirizzoActivity.class);
                startActivity(intent);
            }
        });
    }

    private void setRecyclerView() {
        // The diff callback lets submitList update only the rows that changed between two fetches.
        indirizziAdapter = new IndirizziAdapter(Address.ADDRESS_DIFF_UTIL);
        indirizziRecyclerview.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        indirizziRecyclerview.setLayoutManager(new LinearLayoutManager(getBaseContext(), RecyclerView.VERTICAL, false));
        indirizziRecyclerview.setAdapter(indirizziAdapter);
    }

    private void bindViews() {
        indirizziRecyclerview = findViewById(R.id.indirizziRecyclerview);
        addIndirizzoButton = findViewById(R.id.addIndirizzoButton);
        noAddressView = findViewById(R.id.noAddressView);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Fetching in onStart rather than onCreate makes the list refresh after every return from
        // another screen, including the add screen.
        getAddress();
    }

    /**
     * Loads all addresses of the logged-in user, with a hud shown until the response or failure
     * arrives.
     */
    private void getAddress() {
        showProgressHud();
        NetworkInterface networkInterface = NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class);
        Call<List<Address>> call = networkInterface.getAllAddress(userLogged.getId());
        call.enqueue(new Callback<List<Address>>() {
            @Override
            public void onResponse(Call<List<Address>> call, Response<List<Address>> response) {
                // The callback can outlive the activity, so hud and view updates happen only while
                // it is still active.
                if (!ListaIndirizziSpedizioneActivity.this.isDestroyed() &&
                        !ListaIndirizziSpedizioneActivity.this.isFinishing()) {
                    dismissProgressHud();
                    if (response.isSuccessful())
                        loadAddress(response);
                    else showResponseError(response, null);
                }
            }

            @Override
            public void onFailure(Call<List<Address>> call, Throwable t) {
                if (!ListaIndirizziSpedizioneActivity.this.isDestroyed() &&
                        !ListaIndirizziSpedizioneActivity.this.isFinishing()) {
                    dismissProgressHud();
                    showResponseFailure(null);
                }

            }
        });
    }

    private void loadAddress(Response<List<Address>> response) {
        List<Address> lista = response.body();
        // A null body is treated as empty: a body of null or [] hides the list and shows
        // noAddressView, while two addresses show the list and hide that view.
        boolean noAddress = lista == null || lista.isEmpty();
        showNoAddress(noAddress);
        // An empty list is still submitted so that rows left over from a previous fetch are
        // cleared.
        indirizziAdapter.submitList(noAddress ? Collections.<Address>emptyList() : lista);
    }

    private void showNoAddress(boolean noAddress) {
        indirizziRecyclerview.setVisibility(noAddress ? View.GONE : View.VISIBLE);
        noAddressView.setVisibility(noAddress ? View.VISIBLE : View.GONE);
    }

    /**
     * Declared as an inner, non-static class so that it can reach the activity's layout inflater
     * and its deleteAddress and makePreferred methods.
     */
    private class IndirizziAdapter extends ListAdapter<Address, IndirizziAdapter.ViewHolder> {

        protected IndirizziAdapter(@NonNull DiffUtil.ItemCallback<Address> diffCallback) {
            super(diffCallback);
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflating with the parent but without attaching applies the parent's layout params
            // and leaves attachment to RecyclerView.
            return new ViewHolder(getLayoutInflater().inflate(R.layout.indirizzo_layout,
                    parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            holder.setContent(getItem(position));
        }

        /**
         * Inner to the adapter so that the click handlers can call getItem on the current list.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            TextView indirizzo;
            TextView location;
            TextView destinatario;
            TextView zipCodeAndProvince;
            ImageView deleteButton;
            ImageView preferredAddress;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                indirizzo = itemView.findViewById(R.id.indirizzo);
                location = itemView.findViewById(R.id.location);
                destinatario = itemView.findViewById(R.id.destinatario);
                zipCodeAndProvince = itemView.findViewById(R.id.zipCodeAndProvince);
                deleteButton = itemView.findViewById(R.id.deleteButton);
                preferredAddress = itemView.findViewById(R.id.preferredAddress);
                // Listeners are set once per holder and read the adapter position at click time,
                // so a recycled holder acts on the row it currently shows.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // No position while the list is being refreshed or the row removed.
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        // A new Address is built from the row's item, so the preferred flag that
                        // makePreferred sets goes on that object rather than on the one held by
                        // the adapter's list.
                        makePreferred(new Address(getItem(getAdapterPosition())));
                    }
                });
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The same position check applies, since a tap can land while the row is
                        // being removed.
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        deleteAddress(getItem(getAdapterPosition()));
                    }
                });
            }

            /**
             * Fills one row, for example address "Via Roma" with streetno "5" gives "Via Roma, 5",
             * and zipcode "00100", city "Roma", province "RM" gives "00100 Roma (RM)".
             */
            public void setContent(Address address) {
                destinatario.setText(address.getShipto());
                indirizzo.setText(String.format("%s, %s", address.getAddress(), address.getStreetno()));
                location.setText(address.getLocation());
                // The location line is hidden when the address has none, so it takes no space in
                // the row.
                location.setVisibility(address.hasLocation() ? View.VISIBLE : View.GONE);
                zipCodeAndProvince.setText(String.format("%s %s (%s)",
                        address.getZipcode(), address.getCity(), address.getProvince()));
                // The icon marks the preferred address: carta_on when isPreferred is true,
                // otherwise carta_off.
                preferredAddress.setImageResource(address.isPreferred() ? R.drawable.carta_on : R.drawable.carta_off);
            }
        }
    }

    /**
     * Deletes by id; the response body is not used, and success refetches the list so the removed
     * row disappears.
     */
    private void deleteAddress(Address address) {
        showProgressHud();
        NetworkInterface networkInterface = NetworkManager.getInstance().getRetrofit().create(NetworkInterface.class);
        Call<Address> call = networkInterface.deleteAddress(address.getId());
        call.enqueue(new Callback<Address>() {
            @Override
            public void onResponse(Call<Address> call, Response<Address> response) {
                if (!ListaIndirizziSpedizioneActivity.this.isDestroyed() &&
                        !ListaIndirizziSpedizioneActivity.this.isFinishing()) {
                    dismissProgressHud();
                    if (response.isSuccessful())
                        getAddress();
                    else showResponseError(response, null);
                }
            }

            @Override
            public void onFailure(Call<Address> call, Throwable t) {
                if (!ListaIndirizziSpedizioneActivity.this.isDestroyed() &&
                        !ListaIndirizziSpedizioneActivity.this.isFinishing()) {
                    dismissProgressHud();
                    showResponseFailure(null);
                }
            }
        });
    }

    private void makePreferred(Address address) {
        showProgressHud();
        // The flag is set on the address before it is sent, so the PUT carries the preferred value
        // 1.
        address.setPreferred(1);
        NetworkInterface networkInterface = NetworkManager.getInstance()
                .getRetrofit().create(NetworkInterface.class);
        Call<Address> call = networkInterface.putPreferredAddress(address);
        call.enqueue(new Callback<Address>() {
            @Override
            public void onResponse(Call<Address> call, Response<Address> response) {
                if (!ListaIndirizziSpedizioneActivity.this.isDestroyed() &&
                        !ListaIndirizziSpedizioneActivity.this.isFinishing()) {
                    dismissProgressHud();
                    // The list is fetched again on success so that the icons reflect the preferred
                    // state held by the server.
                    if (response.isSuccessful())
                        getAddress();
                    else showResponseError(response, null);
                }
            }

            @Override
            public void onFailure(Call<Address> call, Throwable t) {
                if (!ListaIndirizziSpedizioneActivity.this.isDestroyed() &&
                        !ListaIndirizziSpedizioneActivity.this.isFinishing()) {
                    dismissProgressHud();
                    showResponseFailure(null);
                }
            }
        });
    }
}
