package cms;

import android.content.res.Resources;

import com.fenrero.pfclient.R;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Runs the CMS stand-in for the client's keys during a test, and AsyncTasks in place, so a start's registration ends before the start does. */
public class CmsServerRule extends ExternalResource {

	public CmsServer server;

	@Override
	protected void before() throws Exception {
		Resources resources = RuntimeEnvironment.getApplication().getResources();
		server = new CmsServer(resources.getString(R.string.client_id), resources.getString(R.string.hmac_key), resources.getString(R.string.hmac_secret));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Override
	protected void after() {
		server.stop();
	}
}
