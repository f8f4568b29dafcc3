/*
 * Drives the contact sync end to end under Robolectric: a shadow account manager and the in-memory
 * contacts provider supply the data, WebActivity is started, and its JavaScript entry point is
 * called directly. AsyncTask work runs on a paused executor that idle drains together with the
 * main looper, so each helper call settles before assertions. Helpers find the dialog under the
 * tag "dialog", click buttons and menu items in it, and lay out its RecyclerView so rows can be
 * read as text. HTTPS requests go to a MockWebServer whose certificate authority is placed in the
 * JVM's default trust store.
 */
package com.zalsarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zalsarex.fragments.SelectAccountsDialogFragment;
import com.zalsarex.fragments.SyncCompleteDialogFragment;
import com.zalsarex.fragments.SyncContactsDialogFragment;
import com.zalsarex.models.ContactAccount;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.apmem.tools.layouts.FlowLayout;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The site asks for the sync, an account is chosen, its contacts load and are sent to the site.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactSyncTest {
    private static final String TYPE_A = "com.example.a";
    private static final String TYPE_B = "com.example.b";
    /**
     * Static so the certificate chain and the trust-store system properties are built once per
     * JVM; the properties stay set for every later test as well.
     */
    private static HandshakeCertificates serverCertificates;

    /**
     * AsyncTask work queues here instead of running at once; idle releases it.
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    private Application app;
    private WebActivity activity;
    private MockWebServer server;

    @Before
    public void setUp() {
        // Set before the activity is built so every AsyncTask started during a test waits in the
        // paused executor until idle runs it.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ShadowAccountManager accounts = shadowOf(AccountManager.get(app));
        // Three authenticators for four accounts: carol's account has no contacts and dave's type
        // has no authenticator; neither appears in the account list, yet Dan, dave's contact,
        // appears under All accounts.
        for (String type : new String[]{TYPE_A, TYPE_B, "com.example.empty"}) {
            accounts.addAuthenticator(new AuthenticatorDescription(type, app.getPackageName(), R.string.app_name, 0, 0, 0));
        }
        accounts.addAccount(new Account("alice@example.com", TYPE_A));
        accounts.addAccount(new Account("bob@example.com", TYPE_B));
        accounts.addAccount(new Account("carol@example.com", "com.example.empty"));
        accounts.addAccount(new Account("dave@example.com", "com.example.unknown"));
        TestContactsProvider contacts = Robolectric.setupContentProvider(TestContactsProvider.class, ContactsContract.AUTHORITY);
        // Zed is inserted before Amy, yet the expected rows list Amy first, so the order checked
        // is by name; Nil has neither phone nor email and appears in no list.
        contacts.addContact("1", "Zed", "alice@example.com", TYPE_A, new String[]{"555-1"}, "zed@x.com", "zed@y.com");
        contacts.addContact("2", "Amy", "alice@example.com", TYPE_A, new String[]{"555-2"}, "amy@x.com");
        contacts.addContact("3", "Bea", "bob@example.com", TYPE_B, new String[]{"555-3"});
        contacts.addContact("4", "Nil", "alice@example.com", TYPE_A, new String[0]);
        contacts.addContact("5", "Dan", "dave@example.com", "com.example.unknown", new String[]{"555-5"});
        String site = "https://" + app.getString(R.string.full_domain);
        // Two separate setCookie calls give a header that syncContacts parses into the two entries
        // sid and lang checked later.
        CookieManager.getInstance().setCookie(site, "sid=abc");
        CookieManager.getInstance().setCookie(site, "lang=en");
        // Built after the accounts and contacts exist; setup runs the activity through create,
        // start and resume, so the WebView has already been given its URL.
        activity = Robolectric.buildActivity(WebActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.shutdown();
        }
    }

    @Test
    public void startShowsSiteAndListsAccountsWithContacts() {
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://www.zalsarex.com/", shadowOf(webView).getLastLoadedUrl());
        ((WebActivity) shadowOf(webView).getJavascriptInterface("Android")).syncContacts("token");
        idle();

        assertTrue(dialog() instanceof SelectAccountsDialogFragment);
        // Each account row shows the authenticator's label, app_name, with the account name; the
        // first row stands for all accounts and starts checked.
        assertEquals(List.of("All accounts", "ZalsaRex+alice@example.com", "ZalsaRex+bob@example.com"), rows());
        assertTrue(radio(0).isChecked());

        click(R.id.cancel_btn);
        assertNull(dialog());
    }

    @Test
    public void contactsPermissionIsAskedBeforeAccounts() {
        // With the permission denied, syncContacts must request READ_CONTACTS instead of opening a
        // dialog; the grant is then delivered by calling onRequestPermissionsResult directly,
        // since no prompt is answered in the test.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        activity.syncContacts("token");
        idle();
        assertNull(dialog());

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertTrue(dialog() instanceof SelectAccountsDialogFragment);
    }

    @Test
    public void nextOpensSyncForChosenAccountWithItsContacts() {
        openSync(1);

        // Choosing row 1 (alice) passes a ContactAccount whose type is TYPE_A and whose
        // description holds the account name, beside the cookie map under cookiesMap.
        ContactAccount account = dialog().getArguments().getParcelable("account");
        assertEquals(TYPE_A, account.getType());
        assertEquals("alice@example.com", account.getDescription());
        HashMap<String, String> cookies = new HashMap<>();
        cookies.put("sid", "abc");
        cookies.put("lang", "en");
        assertEquals(cookies, dialog().getArguments().getSerializable("cookiesMap"));
        // Nil is missing though it belongs to alice, so a contact with no phone and no email is
        // left out; emails are joined by ", " and shown before phones, and every row starts
        // checked.
        assertEquals(List.of("Amy+Emails: amy@x.com+Phones: 555-2",
                "Zed+Emails: zed@x.com, zed@y.com+Phones: 555-1"), rows());
        assertTrue(checkbox(0).isChecked() && checkbox(1).isChecked());
    }

    @Test
    public void allAccountsLoadsContactsOfEveryAccount() {
        // Row 0 loads contacts regardless of account, including Dan from an account type with no
        // authenticator; the result is still sorted by name.
        openSync(0);
        assertEquals(List.of("Amy+Emails: amy@x.com+Phones: 555-2", "Bea+Phones: 555-3",
                "Dan+Phones: 555-5", "Zed+Emails: zed@x.com, zed@y.com+Phones: 555-1"), rows());
    }

    @Test
    public void syncPostsCheckedContactsAndShowsCompletion() throws Exception {
        startServer(200);
        openSync(1);
        // Deselecting all and then tapping row 1 (Zed, second by name) leaves exactly one contact
        // checked, so the body must hold only Zed.
        menu(R.id.deselect_all);
        row(1).performClick();
        click(R.id.sync_btn);

        RecordedRequest request = server.takeRequest();
        assertEquals("POST /a/rest/customer/import HTTP/1.1", request.getRequestLine());
        assertEquals("token", request.getHeader("X-CSRF-Token"));
        // The cookie map is a HashMap with no fixed order, so either order of the two cookies is
        // accepted.
        assertTrue(request.getHeader("Cookie").matches("(sid=abc; lang=en|lang=en; sid=abc)"));
        assertEquals("[{\"id\":\"1\",\"displayName\":\"Zed\",\"phoneNumbers\":[\"555-1\"],"
                + "\"emails\":[\"zed@x.com\",\"zed@y.com\"]}]", request.getBody().readUtf8());
        assertTrue(dialog() instanceof SyncCompleteDialogFragment);
    }

    @Test
    public void syncErrorShowsToastAndKeepsDialog() throws Exception {
        // A 500 status makes the one request fail: a single request is recorded, a toast reports
        // the error and the sync dialog stays open.
        startServer(500);
        openSync(1);
        click(R.id.sync_btn);

        assertEquals(1, server.getRequestCount());
        assertEquals("There was an error while syncing contacts. Please try again.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog() instanceof SyncContactsDialogFragment);
    }

    @Test
    public void syncWithNoneCheckedWarnsAndCancelGoesBack() {
        // With nothing checked, sync sends nothing and only toasts; cancel then returns to the
        // account dialog with its three rows.
        openSync(1);
        menu(R.id.deselect_all);
        click(R.id.sync_btn);
        assertEquals("Please select at least one contact", ShadowToast.getTextOfLatestToast());

        click(R.id.cancel_btn);
        assertTrue(dialog() instanceof SelectAccountsDialogFragment);
        assertEquals(3, rows().size());
    }

    /**
     * A CA signs a leaf certificate naming the site's domain; the leaf goes to the server, while
     * the CA alone goes into a PKCS12 file that the javax.net.ssl trustStore properties point the
     * JVM's default trust at.
     */
    private void startServer(int status) throws Exception {
        if (serverCertificates == null) {
            HeldCertificate ca = new HeldCertificate.Builder().certificateAuthority(0).build();
            HeldCertificate site = new HeldCertificate.Builder().signedBy(ca)
                    .addSubjectAlternativeName(app.getString(R.string.full_domain)).build();
            serverCertificates = new HandshakeCertificates.Builder().heldCertificate(site).build();
            KeyStore trust = KeyStore.getInstance("PKCS12");
            // load(null, null) initializes an empty keystore; a KeyStore must be loaded before
            // entries can be set.
            trust.load(null, null);
            trust.setCertificateEntry("ca", ca.certificate());
            File file = File.createTempFile("trust", ".p12");
            file.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(file)) {
                trust.store(out, "secret".toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", file.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "secret");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
        server = new MockWebServer();
        server.useHttps(serverCertificates.sslSocketFactory(), false);
        // Exactly one response is queued, carrying the status the test asks for.
        server.enqueue(new MockResponse().setResponseCode(status));
        server.start(InetAddress.getByName("127.0.0.1"), 443);
    }

    /**
     * Runs from the sync request to the second dialog: row accountRow of the account list (0 all
     * accounts, 1 alice, 2 bob) is chosen and next is pressed.
     */
    private void openSync(int accountRow) {
        activity.syncContacts("token");
        idle();
        row(accountRow).performClick();
        click(R.id.next_btn);
        assertTrue(dialog() instanceof SyncContactsDialogFragment);
    }

    /**
     * Alternates main-looper and executor work until a pass runs no task, because a finished task
     * can post to the main thread and main-thread work can start new tasks; for example, a load
     * task runs, posts its result, and the UI callback then runs on the next loop.
     */
    private void idle() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (executor.runAll() > 0);
    }

    private Fragment dialog() {
        return activity.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    /**
     * Each click and menu action is followed by idle so the transactions and tasks it starts
     * finish before the test looks again.
     */
    private void click(int id) {
        dialog().getView().findViewById(id).performClick();
        idle();
    }

    private void menu(int id) {
        ((Toolbar) dialog().getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /**
     * Without measure and layout the RecyclerView binds no rows and
     * findViewHolderForAdapterPosition gives null, so the list is laid out at a fixed 1000 by 2000
     * size before any row is read.
     */
    private RecyclerView list() {
        RecyclerView list = dialog().getView().findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private CheckBox checkbox(int position) {
        return row(position).findViewById(R.id.checkbox);
    }

    private RadioButton radio(int position) {
        return row(position).findViewById(R.id.radioBtn);
    }

    /** Each row's visible texts: a FlowLayout's run together, the others' joined by "+". */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        RecyclerView list = list();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows.add(texts(list.findViewHolderForAdapterPosition(i).itemView));
        }
        return rows;
    }

    /**
     * Walks the view tree depth-first: a hidden view gives "", a TextView its text, and a group
     * the non-empty texts of its children; for example, a FlowLayout holding "a" and "b" gives
     * "ab", while any other group gives "a+b".
     */
    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        List<String> texts = new ArrayList<>();
        // The instanceof test in the loop condition makes a plain View that is no group yield an
        // empty join, "".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            if (!text.isEmpty()) {
                texts.add(text);
            }
        }
        return String.join(view instanceof FlowLayout ? "" : "+", texts);
    }
}
