/*
 * Shows the device contacts of one chosen account in a checkable list and posts the checked ones
 * as JSON to the web server. onActivityCreated starts LoadContactsTask, which reads each contact
 * with its phone numbers and emails on a background thread and reports progress. Its result
 * reaches setContacts, which swaps the progress view for the list and checks every row.
 * ContactsAdapter draws the shared contacts list and keeps the checked set keyed by contact ID.
 * The sync button gathers that set and runs SyncContactsTask, which sends it with the session
 * cookies from the arguments and the activity's CSRF token; cancel or back returns to account
 * selection.
 */
package com.zalsarex.fragments;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.gson.Gson;
import com.zalsarex.R;
import com.zalsarex.Utils;
import com.zalsarex.WebActivity;
import com.zalsarex.models.ContactAccount;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apmem.tools.layouts.FlowLayout;

/**
 * Each step of the flow replaces the current dialog under the same "dialog" tag through
 * Utils.replaceDialogFragment, going back to SelectAccountsDialogFragment or on to
 * SyncCompleteDialogFragment.
 */
public class SyncContactsDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    /**
     * Backs the adapter: getItemCount, onBindViewHolder, selectAll and deselectAll all read it,
     * and setContacts replaces the whole list when loading ends.
     */
    private ArrayList<UserContact> contacts = new ArrayList<>();
    /**
     * Session cookies from the arguments. They are replayed on every sync request and handed back
     * to SelectAccountsDialogFragment on cancel, so the previous step keeps its session.
     */
    private HashMap<String, String> cookiesMap = new HashMap<>();

    /**
     * Kept so cancel() can stop the loader; the reference stays after the task finishes, and
     * cancelling a finished AsyncTask has no effect.
     */
    private LoadContactsTask loadContactsTask;
    private ContactsAdapter mAdapter;

    RecyclerView mContactsList;
    private ContactAccount account;
    private View progressLayout;
    private ProgressBar progressBar;
    private TextView progressText;
    private View contentLayout;
    /**
     * Indeterminate "Sending..." dialog shown while SyncContactsTask runs and closed in its
     * onPostExecute.
     */
    private MaterialDialog progressDialog;

    public SyncContactsDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set in onResume, once the dialog exists, so the listener is attached to the live dialog
        // window.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog,
                                 int keyCode, KeyEvent event) {
                // Back is routed through cancel() on its key up and consumed by returning true. The
                // user goes back to account selection instead of the dialog just closing.
                if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                    // The key down is consumed as well, so one press calls cancel() only once, on
                    // the release.
                    if (event.getAction() == KeyEvent.ACTION_UP)
                        cancel();
                    return true;
                } else
                    return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.dialog_fragment_sync_contacts, container, false);
        // Both buttons share the fragment's onClick, which tells them apart by view ID.
        v.findViewById(R.id.cancel_btn).setOnClickListener(this);
        v.findViewById(R.id.sync_btn).setOnClickListener(this);
        Toolbar toolbar = v.findViewById(R.id.toolbar);
        // Returns true for any item, so every menu click counts as handled, including IDs that
        // match neither case.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.select_all:
                        mAdapter.selectAll();
                        break;
                    case R.id.deselect_all:
                        mAdapter.deselectAll();
                        break;

                }
                return true;
            }
        });
        toolbar.inflateMenu(R.menu.sync);
        progressLayout = v.findViewById(R.id.progress);
        progressBar = v.findViewById(R.id.progressBar);
        progressText = v.findViewById(R.id.progressText);
        contentLayout = v.findViewById(R.id.content);
        mContactsList = v.findViewById(R.id.recycler_view);
        // Vertical list that is not reversed, so rows appear in the loader's ascending name order.
        LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mContactsList.setLayoutManager(llm);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter must exist before the loader starts, because the loader's onPostExecute
        // calls setContacts, which notifies and selects through mAdapter.
        mAdapter = new ContactsAdapter();
        mContactsList.setAdapter(mAdapter);
        // The keys match those written by newInstance. If the value is missing or is not a
        // HashMap, the empty map from the field stays, and sync then sends no cookies.
        Serializable s = getArguments().getSerializable("cookiesMap");
        if (s instanceof HashMap) {
            cookiesMap = (HashMap<String, String>) s;
        }
        account = getArguments().getParcelable("account");
        contacts.clear();
        // A new task is made on each call, since an AsyncTask instance can be executed only once.
        loadContactsTask = new LoadContactsTask(account);
        loadContactsTask.execute();
    }

    /**
     * Runs on the main thread from LoadContactsTask.onPostExecute. The new list replaces the old
     * one, and selectAll then puts every contact in the checked set, so pressing sync without
     * changes sends all loaded contacts.
     */
    private void setContacts(ArrayList<UserContact> c) {
        contacts = c;
        progressLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        mAdapter.notifyItemRangeChanged(0, contacts.size());
        mAdapter.selectAll();
    }

    /**
     * Packs the cookies and the account under the keys that onActivityCreated reads back.
     */
    public static SyncContactsDialogFragment newInstance(HashMap<String, String> cookiesMap, ContactAccount c) {
        Bundle args = new Bundle();
        args.putSerializable("cookiesMap", cookiesMap);
        args.putParcelable("account", c);
        SyncContactsDialogFragment fragment = new SyncContactsDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.cancel_btn:
                cancel();
                break;
            case R.id.sync_btn:
                sync();
                break;
            default:
                break;
        }
    }

    /**
     * cancel(false) lets the current contact finish; the loader sees isCancelled afterwards and
     * stops, and AsyncTask skips onPostExecute, so setContacts does not run for a dialog that has
     * been replaced.
     */
    private void cancel() {
        if (loadContactsTask != null) {
            loadContactsTask.cancel(false);
        }
        Utils.replaceDialogFragment(getFragmentManager(), SelectAccountsDialogFragment.newInstance(cookiesMap), "dialog");
    }

    /**
     * Copies the values of the checked map into a list in HashMap iteration order, so the sent
     * order need not match the screen. When nothing is checked, no request is made and a toast
     * asks for a selection instead.
     */
    private void sync() {
        HashMap<String, UserContact> checkedContacts = mAdapter.getChecked();
        if (checkedContacts.size() == 0) {
            Toast.makeText(getActivity(), "Please select at least one contact", Toast.LENGTH_SHORT).show();
        } else {
            ArrayList<UserContact> selectedContacts = new ArrayList<>();
            for (String key : checkedContacts.keySet()) {
                UserContact c = checkedContacts.get(key);
                selectedContacts.add(c);
            }
            // Casts the host to WebActivity; the CSRF token is read here on the main thread and
            // passed into the task.
            WebActivity webActivity = (WebActivity) getActivity();
            String csrfToken = webActivity.getCsrfToken();
            new SyncContactsTask(selectedContacts, csrfToken).execute();
        }
    }

    /**
     * Posts the selected contacts once. onPreExecute and onPostExecute run on the main thread
     * around the network call in doInBackground.
     */
    private class SyncContactsTask extends AsyncTask<Void, Void, Boolean> {
        public final MediaType JSON
                = MediaType.parse("application/json; charset=utf-8");
        private final ArrayList<UserContact> selectedContacts;
        private String csrfToken;

        public SyncContactsTask(ArrayList<UserContact> selectedContacts, String csrfToken) {
            this.selectedContacts = selectedContacts;
            this.csrfToken = csrfToken;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // progress(true, 0) makes the bar indeterminate, since the request reports no progress
            // of its own.
            progressDialog = new MaterialDialog.Builder(getActivity())
                    .title("Sending...")
                    .theme(Theme.LIGHT)
                    .progress(true, 0)
                    .show();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (progressDialog != null) {
                progressDialog.cancel();
            }
            // On failure the dialog stays open with the selection intact, so the user can press
            // sync again.
            if (result) {
                Utils.replaceDialogFragment(getFragmentManager(), new SyncCompleteDialogFragment(), "dialog");
            } else {
                Toast.makeText(getActivity(), "There was an error while syncing contacts. Please try again.", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // A fresh client is built for each sync. Its cookie jar ignores cookies the server
            // sets and answers every request from cookiesMap as it is at request time.
            OkHttpClient client = new OkHttpClient.Builder()
                    .cookieJar(new CookieJar() {
                        @Override
                        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                        }

                        @Override
                        public List<Cookie> loadForRequest(HttpUrl url) {
                            // Each map entry becomes a secure cookie for the full_domain host at
                            // path "/", so a map with two entries sends two cookies, and only over
                            // HTTPS.
                            ArrayList<Cookie> cookies = new ArrayList<Cookie>();
                            for (Map.Entry<String, String> entry : cookiesMap.entrySet()) {
                                Cookie cookie = new Cookie.Builder()
                                        .name(entry.getKey())
                                        .value(entry.getValue())
                                        .domain(getString(R.string.full_domain))
                                        .path("/")
                                        .secure()
                                        .build();
                                cookies.add(cookie);
                            }
                            return cookies;
                        }
                    })
                    .build();
            try {
                Gson g = new Gson();
                // Gson writes each UserContact's id, displayName, phoneNumbers and emails into one
                // JSON array, which is the whole request body.
                String json = g.toJson(selectedContacts);
                RequestBody body = RequestBody.create(JSON, json);


                Request request = new Request.Builder()
                        .url("https://" + getString(R.string.full_domain) + "/a/rest/customer/import")
                        .header("X-CSRF-Token", csrfToken)
                        .post(body)
                        .build();
                // A response outside the 2xx range gives false, and any exception, such as a
                // network failure, is caught below and also gives false. The response is closed
                // before returning so its connection is released.
                Response response = client.newCall(request).execute();
                boolean successful = response.isSuccessful();
                response.close();
                return successful;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }


    }

    /**
     * Represents a user contact
     */
    private class UserContact {
        /**
         * Contact ID from the contacts provider; it is also the key of the adapter's checked set.
         */
        private String id;
        private String displayName;
        /**
         * Both lists start empty, so the add methods never meet null and the loader can use size()
         * to drop contacts that have neither a phone nor an email.
         */
        private ArrayList<String> phoneNumbers = new ArrayList<>();
        private ArrayList<String> emails = new ArrayList<>();

        public UserContact() {
        }

        /**
         * Get the contact ID
         * @return the ID
         */
        public String getId() {
            return id;
        }

        /**
         * Set the contact ID
         * @param id
         */
        public void setId(String id) {
            this.id = id;
        }

        /**
         * Get the display name
         * @return the display name
         */
        public String getDisplayName() {
            return displayName;
        }

        /**
         * Set the display name
         * @param displayName
         */
        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        /**
         * Get phone numbers
         * @return the phone numbers
         */
        public ArrayList<String> getPhoneNumbers() {
            return phoneNumbers;
        }

        /**
         * Add a phone number
         * @param phoneNumber
         */
        public void addPhoneNumber(String phoneNumber) {
            this.phoneNumbers.add(phoneNumber);
        }

        /**
         * Get email addresses
         * @return
         */
        public ArrayList<String> getEmails() {
            return emails;
        }

        /**
         * Add an email address
         * @param email
         */
        public void addEmail(String email) {
            this.emails.add(email);
        }

    }

    /**
     * Static, so it holds no fragment reference; it only fills its row views from the UserContact
     * it is given.
     */
    public static class ContactsViewHolder extends RecyclerView.ViewHolder {
        protected View view;
        protected TextView name;
        protected FlowLayout emailsLayout, phonesLayout;
        protected CheckBox checkBox;

        ContactsViewHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            this.checkBox = itemView.findViewById(R.id.checkbox);
            this.name = itemView.findViewById(R.id.contact_name);
            this.emailsLayout = itemView.findViewById(R.id.contact_emails);
            this.phonesLayout = itemView.findViewById(R.id.contact_phones);
        }

        public void bind(UserContact contact) {
            name.setText(contact.getDisplayName());
            if (contact.getEmails().size() == 0) {
                emailsLayout.setVisibility(View.GONE);
            } else {
                emailsLayout.setVisibility(View.VISIBLE);
                // Children after the first are removed before new ones are added, so a recycled
                // row does not keep the previous contact's emails; the first child stays in place.
                for(int i=0;i<emailsLayout.getChildCount();i++)
                {
                    emailsLayout.removeViews(1, emailsLayout.getChildCount() - 1);
                }
                int position = 0;
                // A ", " separator goes before every email but the first: two emails add three
                // views, email, separator, email.
                for (String e : contact.getEmails()) {
                    if (position > 0) {
                        TextView separatorTv = new TextView(emailsLayout.getContext());
                        separatorTv.setText(", ");
                        separatorTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, separatorTv.getResources().getDimension(R.dimen.materialize_typography_body1));
                        separatorTv.setTextColor(Color.parseColor("#000000"));
                        emailsLayout.addView(separatorTv);
                    }
                    TextView emailTv = new TextView(emailsLayout.getContext());
                    emailTv.setText(e);
                    emailTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, emailTv.getResources().getDimension(R.dimen.materialize_typography_body1));
                    emailTv.setTextColor(Color.parseColor("#000000"));
                    emailsLayout.addView(emailTv);
                    position++;
                }
            }
            if (contact.getPhoneNumbers().size() == 0) {
                phonesLayout.setVisibility(View.GONE);
            } else {
                phonesLayout.setVisibility(View.VISIBLE);
                // Same clearing as for emails: everything after the first child is removed before
                // this contact's numbers are added.
                for(int i=0;i<phonesLayout.getChildCount();i++)
                {
                    phonesLayout.removeViews(1, phonesLayout.getChildCount() - 1);
                }
                int position = 0;
                // Separators work as for emails, so three numbers add five views.
                for (String p : contact.getPhoneNumbers()) {
                    if (position > 0) {
                        TextView separatorTv = new TextView(phonesLayout.getContext());
                        separatorTv.setText(", ");
                        separatorTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, separatorTv.getResources().getDimension(R.dimen.materialize_typography_body1));
                        separatorTv.setTextColor(Color.parseColor("#000000"));
                        phonesLayout.addView(separatorTv);

                    }
                    TextView phoneTv = new TextView(phonesLayout.getContext());
                    phoneTv.setText(p);
                    phoneTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, phoneTv.getResources().getDimension(R.dimen.materialize_typography_body1));
                    phoneTv.setTextColor(Color.parseColor("#000000"));
                    phonesLayout.addView(phoneTv);
                    position++;
                }
            }
        }
    }

    private class ContactsAdapter extends RecyclerView.Adapter {
        /**
         * Checked contacts keyed by contact ID. The set survives row recycling, and sync() reads
         * it; checking the same ID twice still leaves one entry.
         */
        private HashMap<String, UserContact> checked = new HashMap<>();


        public ContactsAdapter() {
        }

        public HashMap<String, UserContact> getChecked() {
            return checked;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_list_item, parent, false);
            return new ContactsViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            ContactsViewHolder viewHolder = (ContactsViewHolder) holder;
            // Reads the fragment's contacts list, so a position is valid only for the list that
            // setContacts last put in place.
            final UserContact c = contacts.get(position);
            viewHolder.bind(c);
            // Tapping anywhere on the row flips the checkbox, and that change goes through the
            // checkbox listener set below.
            viewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewHolder.checkBox.setChecked(!viewHolder.checkBox.isChecked());
                }
            });
            // The new listener is attached before setChecked below, so restoring this contact's
            // state never runs the listener left over from the row's previous contact. The restore
            // only puts or removes an entry that already matches the checked set.
            viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        checked.put(c.getId(), c);
                    } else {
                        checked.remove(c.getId());
                    }
                }
            });
            viewHolder.checkBox.setChecked(checked.containsKey(c.getId()));
        }

        @Override
        public int getItemCount() {
            return contacts.size();
        }

        /**
         * mAdapter is this same adapter. Every loaded contact goes into the checked set, and all
         * rows are rebound so their boxes show it.
         */
        public void selectAll() {
            for (UserContact c : contacts) {
                mAdapter.checked.put(c.getId(), c);
            }
            mAdapter.notifyItemRangeChanged(0, contacts.size());
        }

        /**
         * Empties the checked set and rebinds every row, so each box turns off through the state
         * restore in onBindViewHolder.
         */
        public void deselectAll() {
            mAdapter.checked.clear();
            mAdapter.notifyItemRangeChanged(0, contacts.size());
        }
    }

    /**
     * Reads contacts on a background thread, publishes (position, total) pairs to the progress
     * views, and hands the finished list to setContacts.
     */
    private class LoadContactsTask extends AsyncTask<Void, Integer, ArrayList<UserContact>> {
        private final ContactAccount account;

        public LoadContactsTask(ContactAccount account) {
            this.account = account;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // values come from publishProgress as (position, total): three contacts show 0 of 3
            // before the first one, then 1, 2 and 3 of 3.
            int position = values[0];
            int total = values[1];
            progressBar.setMax(total);
            progressBar.setProgress(position);
            progressText.setText("Processing contact " + position + " out of " + total);

        }

        @Override
        protected ArrayList<UserContact> doInBackground(Void... params) {
            ArrayList<UserContact> contactsArr = new ArrayList<>();
            // If the fragment is detached, an empty list is returned and the list shows no rows.
            if (getActivity() != null) {
                String selection;
                // From Lollipop on, the query is limited to contacts in the default directory; on
                // older versions, to contacts in visible groups.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    selection = ContactsContract.Contacts.IN_DEFAULT_DIRECTORY + " = '1'";
                } else {
                    selection = ContactsContract.Contacts.IN_VISIBLE_GROUP + " = '1'";
                }
                Uri contentUri = ContactsContract.Contacts.CONTENT_URI;
                Uri.Builder builder = contentUri.buildUpon();
                // Without an account type, no account parameters are added and contacts from all
                // accounts are queried. Otherwise the account's description is passed as the
                // account name, together with its type.
                if (account.getType() != null) {
                    builder.appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, account.getDescription());
                    builder.appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, account.getType());
                }
                contentUri = builder.build();
                ContentResolver cr = getActivity().getContentResolver();
                // Only the ID and display name columns are fetched, in ascending name order, which
                // becomes the order of the list.
                Cursor cur = cr.query(contentUri,
                        new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME},
                        selection,
                        null,
                        ContactsContract.Contacts.DISPLAY_NAME + " ASC");
                int position = 0;
                // A null or empty cursor skips the loop, so the result is an empty list and no
                // progress is published.
                if (cur != null && cur.getCount() > 0) {
                    int total = cur.getCount();
                    publishProgress(position, total);
                    while (cur.moveToNext()) {
                        String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                        String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        UserContact c = new UserContact();
                        c.setId(id);
                        c.setDisplayName(name);
                        // Each contact needs two more queries, one for its phone numbers and one
                        // for its emails, both matched by contact ID.
                        Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                        while (pCur != null && pCur.moveToNext()) {
                            String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            c.addPhoneNumber(phoneNo);
                        }
                        if (pCur != null) {
                            pCur.close();
                        }
                        Cursor curEmail = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Email.ADDRESS},
                                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null);
                        while (curEmail != null && curEmail.moveToNext()) {
                            String email = curEmail.getString(curEmail.getColumnIndex(
                                    ContactsContract.CommonDataKinds.Email.ADDRESS));
                            c.addEmail(email);
                        }
                        if (curEmail != null) {
                            curEmail.close();
                        }
                        // Contacts with neither a phone nor an email still advance the progress
                        // count but are left out of the list, so the list can be shorter than
                        // total.
                        if (c.getPhoneNumbers().size() > 0 || c.getEmails().size() > 0) {
                            contactsArr.add(c);
                        }
                        position++;
                        publishProgress(position, total);
                        // Checked after each contact, so cancel(false) stops the loop within one
                        // contact. The partial list is not delivered, because AsyncTask calls
                        // onCancelled instead of onPostExecute.
                        if (this.isCancelled()) {
                            Log.d("TAG", "Cancelling");
                            break;
                        }
                    }
                }
                // The main cursor is closed whether or not it had rows.
                if (cur != null) {
                    cur.close();
                }
            }
            return contactsArr;
        }

        @Override
        protected void onPostExecute(ArrayList<UserContact> contacts) {
            super.onPostExecute(contacts);
            setContacts(contacts);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog d = getDialog();
        if (d != null) {
            // Sizes the dialog window to 90% of each screen dimension, truncated to whole pixels:
            // a 1080 by 1920 screen gives 972 by 1728.
            int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
            int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.90);
            d.getWindow().setLayout(width, height);
        }
    }
}
