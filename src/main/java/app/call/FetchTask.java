package app.call;

import android.content.Context;

import com.voipmost.kkmeet.R;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Sends one SMS through the HTTP gateway and records the outcome on the history entry.
 */
final class FetchTask implements Runnable
{
	private final UrlFetcher owner;
	private final CallSession session;
	private final String countryCode;
	private final CallHistoryProvider provider;

	FetchTask(UrlFetcher owner, CallSession session, String countryCode, CallHistoryProvider provider)
	{
		this.owner = owner;
		this.session = session;
		this.countryCode = countryCode;
		this.provider = provider;
	}

	@Override
	public void run()
	{
		String gateway = owner.context.getSharedPreferences("setting", Context.MODE_PRIVATE)
				.getString("sms_gateway", owner.context.getString(R.string.sms_gateway_url));
		String answer = UrlFetcher.fetchUrl(gateway + "?to=" + URLEncoder.encode(countryCode + session.remoteParty, StandardCharsets.UTF_8)
				+ "&text=" + URLEncoder.encode(session.remoteUri, StandardCharsets.UTF_8));
		session.setState(answer.length() > 0 ? CallEntry.CallState.Outgoing : CallEntry.CallState.Failed);
		// The sender adds the entry to the history, which gives it its row id, only after starting
		// this task: wait for the id so the update below finds the row.
		for (int i = 0; i < 100 && session.id <= 0; i++)
		{
			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
		provider.update(session);
		provider.getItemList().update(null, null);
	}
}
