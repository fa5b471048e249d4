/*
 * Robolectric tests that drive the account screens against a stub KeyServer. The server is started
 * for each test on the port that the app's URLs use, so ServerApi calls really reach it. The
 * helpers download and store a key the way WelcomeApp does, bind passports directly through
 * ServerApi, and capture the intent a ShowOTP menu item starts, so screens open as the app opens
 * them. Background work is awaited with waitFor from KeyServerJobsTest.
 */
package com.galmerel.android.cat;

import static com.galmerel.android.cat.KeyServerJobsTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.shangyoo.dynamicsecret.android.cat.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.KeyServer;

/** Binding accounts to the key, listing and unbinding them, the guide and welcome screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
	Context ctx;
	KeyServer server;
	String[] ksMsg;

	@Before public void startServer() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		server = KeyServer.start(ctx.getResources().getInteger(R.integer.svr_url_port), 0);
		// Texts shown for server failure codes; the tests compare toasts with these entries.
		ksMsg = ctx.getResources().getStringArray(R.array.ks_msg);
	}

	/**
	 * Stopping the server after each test frees the port for the next test's server.
	 */
	@After public void stopServer() { server.stop(); }

	/** Downloads a key the way the app does, stores it and returns its serial. */
	String downloadKey() throws Exception {
		// An array, so the anonymous callback can write the serial into it.
		String[] serial = new String[1];
		Thread worker = new DownloadKeyWorker(ctx, null, new KeyExchangeCallback() {
			public void onExchangeDone() {}
			public void onError(String message) {}
			public void onKeyReceived(String sn, byte[] key) { serial[0] = sn; }
		});
		worker.start();
		// Waits at most ten seconds. If the download fails, serial[0] stays null.
		worker.join(10000);
		// Stores the stub's key for that serial, not the callback's bytes. insertKey gives it the
		// default OTP settings.
		new KeyStore(ctx).insertKey(serial[0], server.keyOf(serial[0]));
		return serial[0];
	}

	void bind(String passport, String serial) throws Exception {
		ServerApi.requestSmsCode(ctx, passport);
		// Robolectric gives each test a fresh database, so the first key is the one downloadKey
		// stored. No challenge is passed.
		String otp = new KeyStore(ctx).getAllKeys().get(0).generateOtp(null, OtpKey.currentTime(ctx), null);
		// The token is null, so it is left out of the request.
		assertTrue(ServerApi.requestBind(ctx, passport, serial, otp, server.smsCode(passport), null).has("ok"));
	}

	/** The intent ShowOTP's menu item starts. */
	static Intent fromMenu(int item) {
		// setup runs create, start and resume, so the options menu exists before the click.
		ActivityController<ShowOTP> oc = Robolectric.buildActivity(ShowOTP.class).setup();
		shadowOf(oc.get()).clickMenuItem(item);
		oc.get().finish();
		// The screen is finished and destroyed so it leaves nothing running; its shadow still
		// records the started intent.
		oc.destroy();
		return shadowOf(oc.get()).getNextStartedActivity();
	}

	static String started(Activity a) { return shadowOf(a).getNextStartedActivity().getComponent().getClassName(); }

	static boolean visible(Activity a, int id) { return a.findViewById(id).getVisibility() == View.VISIBLE; }

	static String toast() { return ShadowToast.getTextOfLatestToast(); }

	static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.account_name)).getText().toString());
		return names;
	}

	@Test public void bindingBindsTheCurrentKeyToAPassport() throws Exception {
		String serial = downloadKey();
		BindingApp app = Robolectric.buildActivity(BindingApp.class, fromMenu(R.id.binding)).setup().get();
		Button bind = app.findViewById(R.id.bind_btn);
		bind.performClick(); // empty passport: nothing is sent
		assertTrue(bind.isEnabled());
		assertNull(ShadowDialog.getLatestDialog());
		((EditText) app.findViewById(R.id.passport_input)).setText("alice");
		bind.performClick();
		// passportThread is cleared when the SMS request has finished.
		waitFor(() -> app.passportThread == null);
		String code = server.smsCode("alice");
		EditText codeInput = app.findViewById(R.id.code_input);
		// A leading 9 makes the code wrong while the right digits still follow it.
		codeInput.setText("9" + code);
		app.findViewById(R.id.verify_btn).performClick();
		waitFor(() -> app.verifyThread == null);
		assertEquals(ksMsg[1], toast()); // code "2": wrong SMS code
		codeInput.setText(code);
		app.findViewById(R.id.verify_btn).performClick();
		waitFor(() -> app.hintText.getVisibility() == View.GONE); // StatusQueryTask's answer arrived
		// On success the input form is hidden, and the result form lists the key's serial after a
		// line break.
		assertTrue(visible(app, R.id.result_layout));
		assertEquals(View.GONE, app.findViewById(R.id.input_layout).getVisibility());
		assertEquals("\n" + serial, ((TextView) app.findViewById(R.id.bindings_text)).getText().toString());
		app.findViewById(R.id.otp_btn).performClick();
		assertEquals(ShowOTP.class.getName(), started(app));
	}

	@Test public void accountListListsBoundPassportsAndOpensUnbind() throws Exception {
		String serial = downloadKey();
		bind("alice", serial);
		bind("bob", serial);
		AccountList list = Robolectric.buildActivity(AccountList.class, fromMenu(R.id.accounts)).setup().get();
		// The list loads on a thread behind progressDialog, and the test waits for that dialog to
		// close.
		waitFor(() -> !list.progressDialog.isShowing());
		ListView view = list.findViewById(android.R.id.list);
		assertEquals(List.of("alice", "bob"), names(view));
		// Clicking row 1 must open UnbindApp with that row's passport, bob.
		view.performItemClick(view.getAdapter().getView(1, null, view), 1, 1);
		Intent unbind = shadowOf(list).getNextStartedActivity();
		assertEquals(UnbindApp.class.getName(), unbind.getComponent().getClassName());
		assertEquals("bob", unbind.getStringExtra("passport"));
	}

	@Test public void unbindWithSmsCodeRemovesThePassport() throws Exception {
		String serial = downloadKey();
		bind("alice", serial);
		bind("bob", serial);
		// Saved so the test can show that UnbindApp requests a fresh code.
		String bindCode = server.smsCode("bob");
		ActivityController<AccountList> lc = Robolectric.buildActivity(AccountList.class).setup();
		waitFor(() -> !lc.get().progressDialog.isShowing());
		// Pausing the list and resuming it later makes it load the accounts again after the
		// unbind.
		lc.pause();
		UnbindApp app = Robolectric.buildActivity(UnbindApp.class,
				new Intent(ctx, UnbindApp.class).putExtra("passport", "bob")).setup().get();
		assertEquals("bob", ((TextView) app.findViewById(R.id.passport_text)).getText().toString());
		// prog closes once the start-up request has been answered.
		waitFor(() -> !app.prog.isShowing());
		String code = server.smsCode("bob");
		assertNotEquals(bindCode, code); // a new SMS code was requested
		EditText input = app.findViewById(R.id.sms_code_input);
		input.setText("9" + code);
		app.findViewById(R.id.unbind_btn).performClick();
		waitFor(() -> !app.prog.isShowing());
		// The wrong code is refused with ksMsg[1], and the screen stays open.
		assertEquals(ksMsg[1], toast());
		input.setText(code);
		app.findViewById(R.id.unbind_btn).performClick();
		// The screen finishes only after an ok answer to the unbind request.
		waitFor(app::isFinishing);
		assertEquals(ctx.getString(R.string.unbind_success), toast());
		lc.resume();
		waitFor(() -> !lc.get().progressDialog.isShowing());
		// After the reload only alice remains.
		assertEquals(List.of("alice"), names(lc.get().getListView()));
	}

	String lastGuidePage() {
		GuidingScreen guide = Robolectric.buildActivity(GuidingScreen.class).setup().get();
		// The first child of the content frame is the guide page.
		ViewGroup page = (ViewGroup) ((ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0);
		page.getChildAt(1).performClick(); // the only Button
		assertTrue(guide.isFinishing());
		return started(guide);
	}

	@Test public void guideOpensWelcomeWithoutKeyElseShowOtp() throws Exception {
		assertEquals(WelcomeApp.class.getName(), lastGuidePage());
		// Any stored key makes the guide open ShowOTP instead.
		new KeyStore(ctx).insertKey("SN1", new byte[16]);
		assertEquals(ShowOTP.class.getName(), lastGuidePage());
	}

	@Test public void welcomeFixesTimeDownloadsAKeyAndOffersBinding() throws Exception {
		// The stub's clock runs 120 seconds ahead and the stub refuses the app code, so the first
		// activation fails.
		server.skewSeconds = 120;
		server.appCode = "refused";
		WelcomeApp app = Robolectric.buildActivity(WelcomeApp.class).setup().get();
		// worker null means the exchange has ended, and the reactivate area shows that the failure
		// was reported.
		waitFor(() -> app.worker == null && visible(app, R.id.reactivate_area));
		assertTrue(visible(app, R.id.error_msg_area));
		// The refused activation must show entry 3 of display_msg_array as a toast.
		assertTrue(ShadowToast.showedToast(ctx.getResources().getStringArray(R.array.display_msg_array)[3]));
		// With an accepted app code, reactivate downloads a key.
		server.appCode = "YOUR_APP_CODE";
		app.findViewById(R.id.reactivate_btn).performClick();
		waitFor(() -> visible(app, R.id.prompt_bind_area) && visible(app, R.id.bind_button_area));
		// The stored key's display name is a serial the stub knows.
		assertNotNull(server.keyOf(new KeyStore(ctx).getAllKeys().get(0).getDisplayName(ctx)));
		// The stored fix must be within 2 seconds of 120, which allows for time that passes during
		// the requests.
		waitFor(() -> Math.abs(TimeFixPrefs.getTimeFix(ctx) - 120) <= 2);

		WelcomeApp again = Robolectric.buildActivity(WelcomeApp.class).setup().get(); // a key is stored
		assertTrue(visible(again, R.id.prompt_bind_area) && visible(again, R.id.bind_button_area));
		assertNull(again.worker);
		waitFor(() -> again.loadingDialog != null && !again.loadingDialog.isShowing()); // its time fix
		// The second launch downloads nothing, so exactly one key is stored.
		assertEquals(1, new KeyStore(ctx).getAllKeys().size());
	}

	@Test public void withoutKeyBindingAndAccountListClose() {
		// With no key stored, both screens finish at once.
		assertTrue(Robolectric.buildActivity(BindingApp.class).setup().get().isFinishing());
		assertTrue(Robolectric.buildActivity(AccountList.class).setup().get().isFinishing());
	}

	@Test public void unknownFailureCodeAndUnreachableServer() throws Exception {
		new KeyStore(ctx).insertKey("SN1", new byte[16]);
		BindingApp bind = Robolectric.buildActivity(BindingApp.class).setup().get();
		// A failure code the table does not know shows the last ks_msg entry followed by the code.
		bind.handler.obtainMessage(1, new JSONObject("{\"failed\":\"77\"}")).sendToTarget();
		// Runs the posted message on the main looper so its toast appears.
		ShadowLooper.idleMainLooper();
		assertEquals(ksMsg[ksMsg.length - 1] + "77", toast());

		// With the server down, each screen shows the network toast and finishes.
		server.stop();
		String net = ctx.getString(R.string.check_network_connection);
		((EditText) bind.findViewById(R.id.passport_input)).setText("alice");
		bind.findViewById(R.id.bind_btn).performClick();
		waitFor(bind::isFinishing);
		assertEquals(net, toast());
		UnbindApp unbind = Robolectric.buildActivity(UnbindApp.class,
				new Intent(ctx, UnbindApp.class).putExtra("passport", "alice")).setup().get();
		waitFor(unbind::isFinishing);
		assertEquals(net, toast());
		AccountList list = Robolectric.buildActivity(AccountList.class).setup().get();
		waitFor(list::isFinishing);
		assertEquals(net, toast());
	}
}
