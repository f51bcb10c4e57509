/*
 * Acts as the launch screen. It saves the current push token, waits one second and checks
 * connectivity, then waits another second before opening MainActivity and finishing. Each delayed
 * step runs only if the activity is not already finishing, so leaving with a double back press
 * stops the chain. Without a connection, a dialog offers only a button that closes the screen.
 */
package com.ixrelor.user

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.os.Handler
import android.view.ContextThemeWrapper
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.iid.FirebaseInstanceId

class LoginActivity : AppCompatActivity(){
    /**
     * Delay in milliseconds, used before the network check and again before the login step, so a
     * connected launch takes about two seconds.
     */
    private val SPLASH_TIME_OUT : Long = 1000
    /**
     * Time of the previous back press; starting at 0 puts the first press outside the 1500 ms
     * window.
     */
    private var lastTimeBackPressed : Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val loadingTextView = findViewById<TextView>(R.id.loadingTextView)
        loadingTextView.text="네트워크를 확인하고 있습니다."

        // 푸시 토큰 값을 얻어와서 저장함
        val token = FirebaseInstanceId.getInstance().token
        if(token != null)
            App.prefs.userFCM = token

        // 뒤로가기로 이미 종료된 화면이면 건너뜀
        Handler().postDelayed({
            if (!isFinishing) checkNetwork()

        },SPLASH_TIME_OUT)

    }

    /**
     * Two presses less than 1500 ms apart close the screen: a press at 10,000 ms followed by one
     * at 11,200 ms gives a gap of 1,200 and finishes.
     */
    override fun onBackPressed() {
        var curTime = System.currentTimeMillis()
        var gapTime = curTime - lastTimeBackPressed
        if(gapTime < 1500){
            finish()
        }else{
            lastTimeBackPressed=System.currentTimeMillis()
            Toast.makeText(this, "버튼을 한번 더 누르면 종료합니다.", Toast.LENGTH_SHORT).show() ;
        }
    }

    fun checkNetwork(){
        val loadingTextView = findViewById<TextView>(R.id.loadingTextView)
        loadingTextView.text="로그인 상태를 확인하고 있습니다."
        val manager = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val activeNetwork: NetworkInfo? = manager.activeNetworkInfo

        // Only a connected network continues; connection types other than Wi-Fi and mobile show no
        // toast but still proceed.
        if (activeNetwork != null && activeNetwork.isConnected) {
            if (activeNetwork.type == ConnectivityManager.TYPE_WIFI) {
                Toast.makeText(
                    baseContext, "와이파이에 연결되었습니다. "
                    , Toast.LENGTH_SHORT
                ).show()
            }
            if (activeNetwork.type == ConnectivityManager.TYPE_MOBILE) {
                Toast.makeText(
                    baseContext, "모바일 네트워크에 연결되었습니다. "
                    , Toast.LENGTH_SHORT
                ).show()
            }

            Handler().postDelayed({
                if (!isFinishing) checkLogin()

            },SPLASH_TIME_OUT)

        } else {
            alertNetworkDialog()
        }
    }

    /**
     * Forwards straight to nextIntent without reading any stored login state.
     */
    fun checkLogin(){
        nextIntent()
    }

    fun alertNetworkDialog(){
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

        val builder: AlertDialog.Builder = AlertDialog.Builder(
            ContextThemeWrapper(
                this,
                R.style.Theme_AppCompat_Light_Dialog))


        builder.setTitle("네트워크 오류")
        builder.setMessage("네트워크에 연결되지 않았습니다. 확인해주시고 다시 앱 실행해주세요. ")
        // Pressing the button closes this screen; the network check is not retried.
        builder.setPositiveButton("확인") { _, _ ->
            finish()
        }
        builder.show()
    }

    private fun nextIntent(){
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        val loginIntent = Intent(this, MainActivity::class.java)
        startActivity(loginIntent)
        // Finishing keeps this screen out of the back stack, so pressing back in MainActivity does
        // not return here.
        finish()
    }
}
