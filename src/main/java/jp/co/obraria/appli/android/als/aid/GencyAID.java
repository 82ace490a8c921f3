/*
 * Returns a persistent random UUID string, creating it on the first call and keeping it in a
 * private SharedPreferences file. The file name and key both come from string resources, so later
 * calls return the stored value.
 */
package jp.co.obraria.appli.android.als.aid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import jp.co.obraria.appli.android.als.R;

public class GencyAID {
	
	public static String getGencyAID(final Context context ) 
			throws NoSuchPaddingException, InvalidAlgorithmParameterException,
			NoSuchAlgorithmException, IllegalBlockSizeException,
			BadPaddingException, InvalidKeyException, UnsupportedEncodingException {
		// プリファレンスから自身のgency AIDを取得
		final SharedPreferences preferences = context.getSharedPreferences(
				context.getResources().getString(R.string.gency_aid),Context.MODE_PRIVATE );
		String chara_uuid = preferences.getString( context.getResources().getString( R.string.gency_aid_chara ), null );
		
		// A null lookup means no value has been stored yet, so a new random UUID is generated and
		// saved.
		if ( chara_uuid == null ) {
			chara_uuid = UUID.randomUUID().toString();		
			final SharedPreferences.Editor editor = preferences.edit();
			editor.putString( context.getResources().getString( R.string.gency_aid_chara ), chara_uuid );
			// apply() writes to disk asynchronously but updates the in-memory preferences at once,
			// so later calls in this process read the same UUID.
			editor.apply();			
		}
		return chara_uuid;
	}
}
