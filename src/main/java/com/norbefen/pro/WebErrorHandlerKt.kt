@file:JvmName("WebErrorHandlerKt")

package com.norbefen.pro

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Base64

import java.io.ByteArrayOutputStream

val errorHTML = """
    <html>
        <head>
            <style>
                body {
                    display: flex;
                    justify-content: center;
                    align-items: center;
                    height: 100vh;
                    margin: 0;
                    font-size: 2.2em;
                    text-align: center;
                  
                }
                .container {
                    display: flex;
                    flex-direction: column;
                    align-items: center;
                    text-align: left;
                    max-width: 700px;
                }
                h1 {
                    font-size: 1.5em;
                }
                h2 {
                    font-size: 1.2em;
                    margin-top: 2em;
                }
                p, ul {
                    font-size: 1em;
                    margin-top: 0.25em;
                    margin-bottom: 0.25em;
                }
                li {
                    margin-bottom: 0.5em;
                }
                .logo {
                    width: 200px; /* Adjust as needed */
                    height: auto;
                    margin-bottom: 5em; /* Space below the logo */
                }
            </style>
        </head>
        <body>
            <div class="container">
             
                <h1>Internet Unavailable</h1>
                <p>Internet connection is currently down.</p>
                <p>Please try again later.</p>
                <h2>Things you can try:</h2>
                <ul>
                    <li>Check your mobile coverage</li>
                    <li>Ensure that flight mode is turned off</li>
                    <li>Check your Wi-Fi connection</li>
                    <li>Try connecting to a different network</li>
                    <li>Restart your device</li>
                </ul>
            </div>
        </body>
    </html>
"""



private val base64Logo = getBase64StringFromDrawable(MainActivity.current!!,R.drawable.app_logo_white)

@Suppress("DEPRECATION")
fun isInternetAvailable(context: Context): Boolean {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val network = connectivityManager.activeNetwork ?: return false
        val networkCapabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        when {
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
            else -> false
        }
    } else {
        connectivityManager.activeNetworkInfo?.isConnected ?: false
    }
}


private fun getBase64StringFromDrawable(context: Context, drawableId: Int): String {
    val drawable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        context.resources.getDrawable(drawableId, null)
    } else {
        @Suppress("DEPRECATION")
        context.resources.getDrawable(drawableId)
    }
    val bitmap = (drawable as BitmapDrawable).bitmap
    val byteArrayOutputStream = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
    val byteArray = byteArrayOutputStream.toByteArray()
    return Base64.encodeToString(byteArray, Base64.DEFAULT )
}
