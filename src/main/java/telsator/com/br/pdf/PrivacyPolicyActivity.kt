/*
 * A screen that only displays the static privacy policy layout.
 */
package telsator.com.br.pdf

import android.os.Bundle

class PrivacyPolicyActivity: BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy)
    }

}
