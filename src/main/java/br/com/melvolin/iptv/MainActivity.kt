package br.com.melvolin.iptv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import br.com.melvolin.iptv.ui.IptvApp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets content draw behind the system bars, so IptvApp has to handle the insets itself.
        enableEdgeToEdge()
        setContent { IptvApp() }
    }
}
