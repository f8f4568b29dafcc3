/*
 * Shows a dialog where the user picks which account's contacts to use, with an "All accounts"
 * entry first. onCreateView builds the list. Each AccountManager account gets its label and icon
 * from the authenticator whose type matches. An account is kept only if a Contacts count query for
 * it returns nonzero or returns no cursor. AccountsAdapter keeps a single selected index that its
 * radio buttons share. On Next, the selected ContactAccount and the cookies map from the fragment
 * arguments go to SyncContactsDialogFragment through Utils.replaceDialogFragment.
 */
package com.zalsarex.fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.zalsarex.R;
import com.zalsarex.Utils;
import com.zalsarex.models.ContactAccount;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class SelectAccountsDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    private RecyclerView mAccountsList;
    private AccountsAdapter mAdapter;

    /**
     * Starts empty and is replaced in onActivityCreated. It is read only when Next is clicked,
     * which is after onActivityCreated has run.
     */
    private HashMap<String, String> cookiesMap = new HashMap<>();

    /**
     * onActivityCreated reads getArguments() without a null check, so the fragment is expected to
     * be created through this method.
     */
    public static SelectAccountsDialogFragment newInstance(HashMap<String, String> cookiesMap) {
        Bundle args = new Bundle();
        args.putSerializable("cookiesMap", cookiesMap);

        SelectAccountsDialogFragment fragment = new SelectAccountsDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Serializable s = getArguments().getSerializable("cookiesMap");
        // If the stored value is not a HashMap, the empty default map stays. The cast to String
        // keys and values is unchecked.
        if (s instanceof HashMap) {
            cookiesMap = (HashMap<String, String>) s;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_fragment_list_accounts, container, false);
        v.findViewById(R.id.cancel_btn).setOnClickListener(this);
        v.findViewById(R.id.next_btn).setOnClickListener(this);

        final AccountManager am = AccountManager.get(getActivity());
        ArrayList<ContactAccount> accs = new ArrayList<>();

        // The "All accounts" entry has no type, description or icon. It sits at index 0, which
        // matches the adapter's initial checked value, so it is selected by default. Because it
        // never goes through the loop's query, it is listed whether or not there are any contacts.
        ContactAccount allAcc = new ContactAccount();
        allAcc.setName("All accounts");
        accs.add(allAcc);

        for (Account acc : am.getAccounts()) {
            String name = getNameForAccount(acc, am);
            // A null name means no authenticator type matched, or its label could not be loaded.
            // Such an account is logged by type and left out of the list.
            if (name==null) {
                Crashlytics.log("Account type: " + acc.type);
            } else {
                ContactAccount a = new ContactAccount();
                a.setName(name);
                a.setType(acc.type);
                a.setDescription(acc.name);
                a.setIcon(getIconForAccount(acc, am));

                String selection;
                // On Lollipop and later, contacts are counted if they are in the default
                // directory; on older versions, if they are in a visible group.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    selection = ContactsContract.Contacts.IN_DEFAULT_DIRECTORY + " = '1'";
                } else {
                    selection = ContactsContract.Contacts.IN_VISIBLE_GROUP + " = '1'";
                }

                Uri contentUri = ContactsContract.Contacts.CONTENT_URI;
                Uri.Builder builder = contentUri.buildUpon();
                // Adding the account name and type as query parameters limits the Contacts query
                // to that one account.
                if (a.getType() != null) {
                    builder.appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, a.getDescription());
                    builder.appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, a.getType());
                }
                contentUri = builder.build();
                ContentResolver cr = getActivity().getContentResolver();
                // Projecting "_count" makes the provider return one row that holds the number of
                // matching contacts, rather than the contacts themselves.
                Cursor c = cr.query(contentUri, new String[]{"_count"}, selection, null, null);
                // Example: an account with 0 matching contacts is dropped, while one whose query
                // returns a null cursor is still listed.
                if (c != null) {
                    c.moveToFirst();
                    int count = c.getInt(0);
                    c.close();
                    if (count!=0) accs.add(a);
                } else {
                    accs.add(a);
                }
            }
        }

        // Change animations are turned off next, so that when the old radio row is rebound through
        // notifyItemChanged it updates without the change animation playing.
        mAccountsList = v.findViewById(R.id.recycler_view);

        ((SimpleItemAnimator) mAccountsList.getItemAnimator()).setSupportsChangeAnimations(false);
        mAccountsList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        mAdapter = new AccountsAdapter(accs);
        mAccountsList.setAdapter(mAdapter);

        return v;
    }

    /**
     * Finds the first authenticator whose type matches and loads its icon from that
     * authenticator's package. If no type matches, or the resource is missing, the result is null.
     */
    private Drawable getIconForAccount(Account account, AccountManager manager) {
        Drawable icon = null;
        AuthenticatorDescription[] descriptions = manager.getAuthenticatorTypes();
        for (AuthenticatorDescription description : descriptions) {
            if (description.type.equals(account.type)) {
                try {
                    Context context = getContext();
                    PackageManager pm = context.getPackageManager();
                    icon = pm.getDrawable(description.packageName, description.iconId, null);
                } catch (Resources.NotFoundException ignored) { /* ok... returns null icon */ }

                break;
            }
        }
        return icon;
    }

    /**
     * Works like getIconForAccount, but loads the authenticator's label. To read it, it creates a
     * Context for the authenticator's package and reads the label resource through that Context. A
     * missing package or a missing resource leaves the name null.
     */
    private String getNameForAccount(Account account, AccountManager manager) {
        String name = null;
        AuthenticatorDescription[] descriptions = manager.getAuthenticatorTypes();
        for (AuthenticatorDescription description : descriptions) {
            if (description.type.equals(account.type)) {
                try {
                    Context authContext = getActivity().createPackageContext(description.packageName, 0);
                    name = authContext.getResources().getText(description.labelId).toString();
                } catch (PackageManager.NameNotFoundException ignored) {
                } catch (Resources.NotFoundException ignored) {
                }

                break;
            }
        }
        return name;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.cancel_btn:
                dismiss();
                break;

            case R.id.next_btn:
                // getSelected never returns an empty result in the normal case, because index 0,
                // the "All accounts" entry, is always in the list.
                ContactAccount c = mAdapter.getSelected();
                Utils.replaceDialogFragment(getFragmentManager(), SyncContactsDialogFragment.newInstance(cookiesMap, c), "dialog");
                break;
        }
    }

    private class AccountsAdapter extends RecyclerView.Adapter {
        private ArrayList<ContactAccount> accounts;
        /**
         * Index into accounts of the one checked row. It holds the single-choice state across
         * rebinds, because the radio buttons are not in a RadioGroup.
         */
        private int checked = 0;

        public AccountsAdapter(ArrayList<ContactAccount> accounts) {
            super();
            this.accounts = accounts;
        }

        @Override
        public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.account_list_item, parent, false);
            return new AccountViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            final AccountViewHolder viewHolder = (AccountViewHolder) holder;
            ContactAccount a = accounts.get(position);

            viewHolder.bind(a);

            // A tap anywhere on the row checks its radio button. That fires the listener below,
            // which updates the selection.
            viewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewHolder.radioBtn.setChecked(true);
                }
            });

            viewHolder.radioBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // Nothing changes when the row that is already checked is checked again.
                        // Otherwise the new position is stored first, and then the old row is
                        // rebound. Its bind sees that checked no longer equals its position and
                        // clears its radio. Example: checked 0, tap row 2, checked becomes 2, row
                        // 0 is rebound as unchecked.
                        if (checked != viewHolder.getAdapterPosition()) {
                            int oldChecked = checked;
                            checked = viewHolder.getAdapterPosition();
                            mAdapter.notifyItemChanged(oldChecked);
                        }
                    }
                }
            });

            // This runs after the listener is set, so it can fire that listener. A true value here
            // only happens when checked already equals position, and false is ignored, so binding
            // never changes the selection.
            viewHolder.radioBtn.setChecked(checked == position);
        }

        @Override
        public int getItemCount() {
            return accounts.size();
        }

        public ContactAccount getSelected() {
            return accounts.get(checked);
        }
    }

    public static class AccountViewHolder extends RecyclerView.ViewHolder {
        protected View view;
        private final RadioButton radioBtn;
        private final ImageView iconIv;
        private final TextView nameTv;
        private final TextView descTv;

        AccountViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            radioBtn = itemView.findViewById(R.id.radioBtn);
            iconIv = itemView.findViewById(R.id.icon);
            nameTv = itemView.findViewById(R.id.name);
            descTv = itemView.findViewById(R.id.desc);
        }

        public void bind(ContactAccount account) {
            nameTv.setText(account.getName());
            // The "All accounts" entry has a null description, so its second line is hidden. Real
            // accounts show their account name there.
            if (account.getDescription()!=null && !account.getDescription().isEmpty()) {
                descTv.setText(account.getDescription());
                descTv.setVisibility(View.VISIBLE);
            } else {
                descTv.setVisibility(View.GONE);
            }
            iconIv.setImageDrawable(account.getIcon());
        }

    }
}
