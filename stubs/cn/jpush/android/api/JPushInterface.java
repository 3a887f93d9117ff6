package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the JPush push SDK: a registration id made once and kept in preferences; setAlias
 * keeps the alias there too and answers success at once. No push service is reached.
 */
public class JPushInterface {

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("jpush", Context.MODE_PRIVATE);
	}

	public static synchronized String getRegistrationID(Context context) {
		String id = prefs(context).getString("registration_id", "");
		if (id.equals("")) {
			id = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
			prefs(context).edit().putString("registration_id", id).commit();
		}
		return id;
	}

	public static void setAlias(Context context, String alias, TagAliasCallback callback) {
		prefs(context).edit().putString("alias", alias).commit();
		callback.gotResult(0, alias, null);
	}
}
