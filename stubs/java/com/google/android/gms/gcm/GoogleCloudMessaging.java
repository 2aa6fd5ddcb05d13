/*
 * Stand-in for Google Cloud Messaging (play-services-gcm), which Maven Central does not serve.
 * Only the calls PushNotification makes: it hands out a registration id made for this app
 * instance and the given senders, without reaching any server.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	private final Context context;
	private final String instanceId = UUID.randomUUID().toString();

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IOException("MISSING_SENDER");
		}
		return context.getPackageName() + ":" + instanceId + ":" + TextUtils.join(",", senderIds);
	}
}
