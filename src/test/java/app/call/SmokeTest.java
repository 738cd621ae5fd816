package app.call;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@After
	public void tearDown() {
		Host.stopService();
	}

	@Test
	public void messageReachesPeer() throws Exception {
		SipEngine engine = Host.login("smoke1");
		Peer peer = new Peer("smoke2");
		try {
			long id = engine.sdk.sendOutOfDialogMessage("smoke2", "text", "plain", "hi".getBytes(), 2);
			assertEquals("message sip:smoke1@localhost hi", peer.expect("message"));
		} finally {
			peer.close();
		}
	}
}
