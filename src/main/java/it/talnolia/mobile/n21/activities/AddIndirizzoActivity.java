/*
 * Collects a new shipping address from two linked spinners and five text fields and posts it to
 * the server. onCreate loads the province list; picking a province clears the chosen comune and
 * fetches that province's comuni, which then fill the second spinner. Each spinner selection and
 * each text edit sets the save button's enabled state from isAddressOk. createAddress reads the
 * current views and both selected items into an Address, and a successful post closes the
 * activity.
 */
package it.talnolia.mobile.n21.activities;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import it.talnolia.mobile.n21.R;
import it.talnolia.mobile.n21.dao.Address;
import it.talnolia.mobile.n21.dao.Comune;
import it.talnolia.mobile.n21.dao.Province;
import it.talnolia.mobile.n21.network.NetworkInterface;
import it.talnolia.mobile.n21.network.NetworkManager;
import it.talnolia.mobile.n21.utils.Citta;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddIndirizzoActivity extends NavBaseActivity {

    private Spinner comuneTextView;
    private Spinner provinciaTextView;
    private EditText numeroCivicoEditText;
    private EditText capEditText;
    private EditText indirizzoEditText;
    private EditText localitaEditText;
    private EditText destinatarioEditText;
    /**
     * Current spinner choices, null until the user picks an item; createAddress reads their names,
     * so the save button is kept enabled only while both are set.
     */
    private Comune comuneSelezionato;
    private Province provinciaSelezionata;
    /**
     * Backing lists for the spinners' adapters; each response clears and refills the list in
     * place, then sets a fresh adapter on it.
     */
    private List<Citta> province = new ArrayList<>();
    private List<Citta> comuni = new ArrayList<>();
    private Button salvaButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflates into the container supplied by NavBaseActivity; this must happen before
        // bindViews, whose findViewById lookups would otherwise return null.
        getLayoutInflater().inflate(R.layout.activity_add_indirizzo, container);
        bindViews();
        setBack();
        headerTitle.setText(getString(R.string.nuovo_indirizzo));
        // The request is asynchronous, so the province spinner has no adapter while the listeners
        // below are attached. A Spinner reports its initial selection once an adapter is set, so
        // the first province's comuni are loaded without a user tap.
        getProvince();
        setProvinceListener();
        setComuneListener();
        setEditTextListeners();
        setSaveButton();
    }

    private void setSaveButton() {
        salvaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAddress();
            }
        });
    }

    /**
     * Runs only from the save button, whose enabled state depends on isAddressOk, so createAddress
     * finds both selections non-null. The activity closes on success; on an error response or a
     * network failure it stays open with the entered data.
     */
    private void saveAddress(){

        Address address = createAddress();

        NetworkManager.getInstance()
                .getRetrofit()
                .create(NetworkInterface.class)
                .postAddress(address)
                .enqueue(new Callback<Address>() {
                    @Override
                    public void onResponse(Call<Address> call, Response<Address> response) {

                        // The callback can arrive after the user has left; the check stops dialogs
                        // and finish() from acting on a destroyed or finishing activity.
                        if(!isDestroyed() && !isFinishing()){
                            dismissProgressHud();
                            if(response.isSuccessful())
                            {
                                finish();
                            }
                            else
                            {
                                showResponseError(response, null);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<Address> call, Throwable throwable) {
                        if(!isDestroyed() && !isFinishing()){
                            dismissProgressHud();
                            showResponseFailure(null);
                        }
                    }
                });
    }

    /**
     * Text is copied as typed, with no trimming; the uid comes from userLogged held by
     * NavBaseActivity, and every new address is sent with preferred set to 0.
     */
    private Address createAddress(){

        Address address = new Address();
        address.setUid(userLogged.getId());
        address.setAddress(indirizzoEditText.getText().toString());
        address.setLocation(localitaEditText.getText().toString());
        address.setPreferred(0);
        address.setZipcode(capEditText.getText().toString());
        address.setShipto(destinatarioEditText.getText().toString());
        address.setStreetno(numeroCivicoEditText.getText().toString());
        // Both city and province are sent by name, not by id.
        address.setCity(comuneSelezionato.getNome());
        address.setProvince(provinciaSelezionata.getNome());

        return address;
    }

    /**
     * One shared watcher, so an edit in any of the five fields re-runs the full isAddressOk check.
     */
    private void setEditTextListeners(){
        destinatarioEditText.addTextChangedListener(textWatcher);
        numeroCivicoEditText.addTextChangedListener(textWatcher);
        capEditText.addTextChangedListener(textWatcher);
        localitaEditText.addTextChangedListener(textWatcher);
        indirizzoEditText.addTextChangedListener(textWatcher);
    }

    private void setComuneListener() {
        comuneTextView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The cast holds because this spinner's adapter is built only from the Comune list
                // returned by getComuniPerProvincia.
                comuneSelezionato = (Comune) parent.getItemAtPosition(position);
                salvaButton.setEnabled(isAddressOk());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void setProvinceListener() {
        provinciaTextView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing a province reloads the comuni for it. The comune list and spinner are
                // replaced when that request answers; until then no comune is selected, so the
                // previous province's comune cannot be saved with this province.
                provinciaSelezionata = (Province) parent.getItemAtPosition(position);
                comuneSelezionato = null;
                getComuniPerProvincia(provinciaSelezionata.getId());
                // comuneSelezionato was just reset, so this always disables the button until the
                // new comuni arrive and one is selected.
                salvaButton.setEnabled(isAddressOk());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Only afterTextChanged does anything; the other two callbacks are required by the interface.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            salvaButton.setEnabled(isAddressOk());
        }
    };

    /**
     * Returns false at the first missing value, in order: province, comune, then the five text
     * fields. Emptiness means zero length, so a field holding only a space, such as " ", counts as
     * filled.
     */
    private boolean isAddressOk(){

        if(provinciaSelezionata == null) {
            return false;
        }

        if(comuneSelezionato == null) {
            return false;
        }

        if(localitaEditText.getText().toString().isEmpty()){
            return false;
        }

        if(indirizzoEditText.getText().toString().isEmpty()) {
            return false;
        }

        if(numeroCivicoEditText.getText().toString().isEmpty()) {
            return false;
        }

        if(capEditText.getText().toString().isEmpty()) {
            return false;
        }

        if(destinatarioEditText.getText().toString().isEmpty()) {
            return false;
        }

        return true;
    }

    private void bindViews() {
        salvaButton = findViewById(R.id.salvaButton);
        comuneTextView = findViewById(R.id.comuneTextView);
        provinciaTextView = findViewById(R.id.provinciaTextView);
        destinatarioEditText = findViewById(R.id.destinatarioEditText);
        indirizzoEditText = findViewById(R.id.indirizzoEditText);
        numeroCivicoEditText = findViewById(R.id.numeroCivicoEditText);
        capEditText = findViewById(R.id.capEditText);
        localitaEditText = findViewById(R.id.localitaEditText);
    }

    /**
     * On success the province list is replaced and a new adapter is set, which in turn triggers
     * the province selection listener. Errors go through showResponseError and failures through
     * showResponseFailure, and the spinner stays empty.
     */
    private void getProvince(){
        NetworkManager.getInstance()
                .getRetrofit()
                .create(NetworkInterface.class)
                .getAllProvince()
                .enqueue(new Callback<List<Province>>() {
                    @Override
                    public void onResponse(Call<List<Province>> call, Response<List<Province>> response) {

                        if(!isDestroyed() && !isFinishing()){
                            dismissProgressHud();
                            if(response.isSuccessful())
                            {
                                province.clear();
                                province.addAll(response.body());
                                provinciaTextView.setAdapter(new SpinnerAdapter(getBaseContext(), R.layout.simple_spinner_dropdown_item, province));
                            }
                            else
                            {
                                showResponseError(response, null);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<List<Province>> call, Throwable throwable) {
                        if(!isDestroyed() && !isFinishing()){
                            dismissProgressHud();
                            showResponseFailure(null);
                        }
                    }
                });
    }

    /**
     * Called with the id of each newly selected province; the answer replaces the comuni spinner's
     * adapter, and its first item then becomes comuneSelezionato through the comune listener.
     */
    private void getComuniPerProvincia(Integer provinceId){
        NetworkManager.getInstance()
                .getRetrofit()
                .create(NetworkInterface.class)
                .getComuniPerProvincia(provinceId)
                .enqueue(new Callback<List<Comune>>() {
                    @Override
                    public void onResponse(Call<List<Comune>> call, Response<List<Comune>> response) {
                        if(!isDestroyed() && !isFinishing()){
                            dismissProgressHud();
                            if (response.isSuccessful()) {
                                comuni.clear();
                                comuni.addAll(response.body());
                                comuneTextView.setAdapter(new SpinnerAdapter(getBaseContext(), R.layout.simple_spinner_dropdown_item, comuni));
                            } else {
                                showResponseError(response, null);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<List<Comune>> call, Throwable throwable) {
                        if(!isDestroyed() && !isFinishing()){
                            dismissProgressHud();
                            showResponseFailure(null);
                        }
                    }
                });
    }


    /**
     * Shows each Citta by getNome in a single TextView and uses the same view for the closed
     * spinner and its dropdown. A recycled view is reused through the Holder stored in its tag.
     */
    private class SpinnerAdapter extends ArrayAdapter<Citta> {

        public SpinnerAdapter(Context context, int resource, List<Citta> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if(convertView == null)
            {
                // The cast on the next line needs the root of this layout to be a TextView.
                convertView = getLayoutInflater().inflate(R.layout.simple_spinner_dropdown_item, parent, false);
                Holder holder = new Holder();
                holder.textView = (TextView) convertView;
                convertView.setTag(holder);
            }

            Holder holder = (Holder) convertView.getTag();
            String item = getItem(position).getNome();
            holder.textView.setText(item);
            // ArrayAdapter reports every position as enabled unless isEnabled is overridden, so
            // items here are drawn black.
            holder.textView.setTextColor(isEnabled(position) ? Color.BLACK : Color.LTGRAY);
            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            return getView(position, convertView, parent);
        }

        public class Holder
        {
            TextView textView;
        }
    }
}
