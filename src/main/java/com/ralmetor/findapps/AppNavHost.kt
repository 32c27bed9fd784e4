/*
 * Builds the app's Compose navigation graph and its first-run privacy screen. AppNavHost reads a
 * stored agreement flag once to pick the start route, then hosts three routes that move between
 * each other through one shared NavController. SplashScreen is the only place that writes the
 * flag. Its agree button reports the change through privacyChanged, navigates to main, removes
 * itself from the back stack and stores the flag, so later launches start on main. The other
 * helpers open a web page from the application context and tint the system bars.
 */
package com.ralmetor.findapps

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.blankj.utilcode.util.SPStaticUtils
import com.google.accompanist.systemuicontroller.rememberSystemUiController
import com.ralmetor.findapps.ComposableSingletons.AgreeLabel
import com.ralmetor.findapps.ComposableSingletons.ExitLabel
import com.ralmetor.findapps.ui.theme.agreeColor
import com.ralmetor.findapps.ui.theme.bgColor
import com.ralmetor.findapps.ui.theme.exitColor

@Composable
fun AppNavHost(context: Context, privacyChanged: (Boolean) -> Unit = {}) {
    // Read only once, on first composition. The start destination depends on it, so a later change
    // to the stored flag takes effect only when AppNavHost enters composition again.
    var isAgree by remember { mutableStateOf(SPStaticUtils.getBoolean("isAgreePrivacy")) }

    val navController = rememberNavController()

    // Each slide lasts 300 ms. Forward navigation brings the new screen in from the right, at an
    // offset equal to its full width, and pushes the old one out to the left. Back navigation
    // mirrors this.
    NavHost(
        navController = navController, startDestination = if (isAgree) "main" else "splash",
        enterTransition = { slideInHorizontally(animationSpec = tween(300)) { it } },
        exitTransition = { slideOutHorizontally(animationSpec = tween(300)) { -it } },
        popEnterTransition = { slideInHorizontally(animationSpec = tween(300)) { -it } },
        popExitTransition = { slideOutHorizontally(animationSpec = tween(300)) { it } }
    ) {
        // The splash screen receives the same controller so it can replace itself with main.
        composable("splash") { SplashScreen(context, navController, privacyChanged) }
        composable("about") { AboutScreen(navController) }
        // The first callback gets the tapped item and opens its package through the activity's
        // shared view model. The second opens the about route.
        composable("main") {
            MainScreen({
                MainActivity.appViewModel.openApp(context, it.packageName, it)
            }, {
                navController.navigate("about")
            })
        }
    }
}


/**
 * Content is laid out top to bottom. The weighted spacer at 106 takes all free height, so the
 * second notice, the consent line and the buttons stay at the bottom of the screen whatever the
 * device height.
 */
@Composable
fun SplashScreen(
    context: Context, navController: NavController, privacyChanged: (Boolean) -> Unit = {}
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bgColor),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(modifier = Modifier.height(100.dp))

        Image(
            painter = painterResource(R.drawable.logo),
            contentDescription = "",
            modifier = Modifier
                .size(64.dp)
                .align(Alignment.CenterHorizontally)
        )
        Text(
            "欢迎使用查应用，您可以使用本应用快速查找已安装的app，在使用过程中会读取已安装软件列表，但是请注意本应用不联网,只是为了快速帮你查找应用",
            modifier = Modifier.padding(20.dp),
            color = Color.White,
            textAlign = TextAlign.Start,
            style = MaterialTheme.typography.bodyLarge
        )

        Spacer(modifier = Modifier.weight(1f))

        Text(
            "注意在使用过程中，本应用会读取已安装软件列表，做这个的初衷就是大厂的系统本身已经包含了查应用的功能，但是有广告，我认为这种功能就应该快速且无广告",
            modifier = Modifier.padding(horizontal = 20.dp),
            color = Color.White,
            textAlign = TextAlign.Start,
            style = MaterialTheme.typography.bodyLarge
        )

        // Takes 21 dp of height: 10 dp of padding above and below a 1 dp strip filled with the
        // screen background colour.
        Spacer(
            Modifier
                .padding(horizontal = 30.dp, vertical = 10.dp)
                .background(bgColor)
                .fillMaxWidth()
                .height(1.dp)
        )

        Row(
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top
        ) {
            Spacer(modifier = Modifier.width(30.dp))
            AgreePrivacy()
        }

        Spacer(modifier = Modifier.height(20.dp))
        Column(modifier = Modifier.wrapContentHeight()) {
            // Three equal weighted spacers share the width left after the two 160 dp buttons. This
            // gives the same gap at both edges and between the buttons.
            Row(
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top
            ) {
                Spacer(modifier = Modifier.weight(1f))
                // Requires context to be a MainActivity; any other Context makes the cast throw.
                // Finishing here leaves the flag unset, so the splash screen shows again on the
                // next launch.
                Button(
                    onClick = { (context as MainActivity).finish() },
                    modifier = Modifier
                        .width(160.dp)
                        .height(50.dp), // height of the Button
                    colors = ButtonDefaults.buttonColors(
                        containerColor = exitColor,
                        contentColor = Color.Black
                    )
                ) {
                    ExitLabel()
                }
                Spacer(modifier = Modifier.weight(1f))
                // privacyChanged runs before navigation. The navigate builder lambda runs inside
                // the navigate call, so the flag is stored before navigate returns.
                Button(
                    onClick = {
                        privacyChanged(true)
                        navController.navigate("main") {
                            popUpTo("splash") { inclusive = true }//清除掉splash页面
                            // Storing true makes the next launch open on main instead of splash.
                            SPStaticUtils.put("isAgreePrivacy", true)
                        }
                    },
                    modifier = Modifier
                        .width(160.dp)
                        .height(50.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = agreeColor,
                        contentColor = Color.White
                    )
                ) {
                    AgreeLabel()
                }
                Spacer(modifier = Modifier.weight(1f))
            }
            Spacer(modifier = Modifier.height(40.dp))
        }
    }
}

/**
 * Only the bracketed policy title is clickable. It opens the policy page in whatever app handles
 * the link, and tapping it does not record agreement.
 */
@Composable
fun AgreePrivacy() {
    Row(
        modifier = Modifier.wrapContentSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Text("我己经阅读并同意", color = Color.White, style = MaterialTheme.typography.bodyMedium)
        Text(
            "《隐私协议》",
            modifier = Modifier.clickable {
                openUrl("https://developer.example/privacy/find_apps_privacy_policy.html")
            },
            color = agreeColor,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * Uses the application context so it can be called from outside any activity. If no installed app
 * handles ACTION_VIEW for the URI, startActivity throws ActivityNotFoundException.
 */
fun openUrl(url: String) {
    val context = MyApplication.applicationContext()
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)//非Activity的context启动Activity需要此标志
    context.startActivity(intent)
}

/**
 * Applies the colour on every recomposition of the caller, through a controller remembered for the
 * current view.
 */
@Composable
fun SetStatusBarColor(color: Color) {
    val systemUiController = rememberSystemUiController()
    systemUiController.setStatusBarColor(color)
}

/**
 * Works like SetStatusBarColor, but tints the navigation bar.
 */
@Composable
fun SetNavigationBarColor(color: Color) {
    val systemUiController = rememberSystemUiController()
    systemUiController.setNavigationBarColor(color)
}
