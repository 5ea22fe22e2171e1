/*
 * Sets up process-wide state at launch. It builds Settings from config, picks the display
 * language, initialises Firebase and Realm, and requests a messaging token. Shared objects live in
 * the companion, so other classes reach them without a context. The token is cached both in memory
 * and in default shared preferences.
 */
package tri.gcon.ihs2020.Library

import android.app.Application
import android.content.Context
import android.os.Build
import android.preference.PreferenceManager
import android.util.Log
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import io.realm.Realm
import java.util.Locale

class gConApp: Application() {

	companion object {
		/**
		 * Both lateinit fields are assigned in onCreate; reading them earlier throws
		 * UninitializedPropertyAccessException.
		 */
		lateinit var mInstance : gConApp
		private var requestQueue: RequestQueue? = null
		lateinit var settings : Settings

		var token : String? = null



		var needUpdate = true
		/**
		 * This class never assigns it, so reading it before other code sets it throws.
		 */
		lateinit var currentActivity : UpdateActivity

		// Java-style accessors that callers use beside the properties.
		@JvmName("settingsOf") fun getSettings() = settings
		@JvmName("mInstanceOf") fun getMInstance() = mInstance
		@JvmName("needUpdateTo") fun setNeedUpdate(value: Boolean) { needUpdate = value }
	}




	override fun onCreate() {
		super.onCreate()

		// Settings is built first because selectLanguage reads its multilanguage and language2
		// values.
		settings = Settings(this)

		selectLanguage()

		FirebaseApp.initializeApp(this)


		Realm.init(applicationContext)
		mInstance = this
        getUserToken()
	}


	private fun selectLanguage(){

		//zistenie jazyka zariadenia
		val locale: Locale
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			locale = resources.configuration.locales.get(0)
		} else {
			locale = resources.configuration.locale
		}

		//ak je viac jazykov povolene, zobrati vybrany
		val preferences = PreferenceManager.getDefaultSharedPreferences(this)
		// A stored preference wins over the device language, which serves only as the fallback.
		val language = preferences.getString("language", locale.language)

		if(settings.multilanguage){
			// The stored value is lowercased before matching, so a saved EN against language2 en
			// gives 2, and any other value gives 1. With multilanguage off, language is left
			// unchanged.
			if(language?.toLowerCase() == settings.language2) settings.language = 2 else settings.language = 1
		}

		//update jazyka
		UpdateActivity.dLocale = Locale(language)

	}


    private fun getUserToken(){
        try {
            val instanceId = FirebaseInstanceId.getInstance()
            // The token arrives asynchronously. A failed task is only logged and leaves any
            // earlier stored token in place.
            instanceId.instanceId.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w("TOKEN", "getInstanceId failed", task.exception)
                    return@addOnCompleteListener
                }

                if (task.result?.token != null)
                    setToken(task.result?.token!!)
            }
        }catch(e : Exception){ }
    }


	/**
	 * Falls back to the stored preference, and returns the text 0 when no token was ever saved.
	 */
	fun getToken() = token?: getPreferences("token", this)
	fun setToken(newToken: String) {
		token = newToken
		setPreferences("token", newToken, this)
	}

	private fun setPreferences(key: String, value: String, context: Context) {
		val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
		editor.putString(key, value)
		editor.commit()
	}

	private fun getPreferences(key: String, context: Context): String {
		val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
		return sharedPref.getString(key, "0")!!
	}

    fun getRequestQueue(): RequestQueue{
        // The queue is created on the first call and then shared through the companion.
        if (Companion.requestQueue == null){
            Companion.requestQueue = Volley.newRequestQueue(this)
        }

        return Companion.requestQueue as RequestQueue
    }

    val requestQueue: RequestQueue @JvmName("requestQueueOf") get() = getRequestQueue()
}
