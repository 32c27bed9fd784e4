package com.ralmetor.findapps

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.ralmetor.findapps.ui.theme.bgColor
import com.ralmetor.findapps.ui.theme.themeColor

/**
 * Builds its own NavController with no graph behind it, so the screen can render in the IDE
 * preview without the app's navigation setup.
 */
@Preview
@Composable
fun PreviewAboutScreen() {
    AboutScreen(navController = rememberNavController())
}


@Composable
fun AboutScreen(navController: NavController) {
    Column(
        modifier = Modifier
            .background(bgColor)
            .fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Back pops one entry off the shared stack, which returns to whichever screen navigated
        // here.
        TitleBarCompose(
            modifier = Modifier.background(bgColor),
            onBackClick = { navController.popBackStack() },
            title = "关于",
            isShowBottomLine = false
        )
        // This fixed 100dp gap pushes the logo well below the title bar instead of placing it
        // directly under it.
        Spacer(
            Modifier
                .height(100.dp)
        )
        Image(
            modifier = Modifier.size(64.dp),
            painter = painterResource(id = R.drawable.logo),
            contentDescription = ""
        )
        // Shows "V " followed by the package versionName, so a versionName of 1.2.0 is displayed
        // as "V 1.2.0".
        Text(
            modifier = Modifier.padding(20.dp),
            text = "V ${getVersionName()}",
            color = Color.White,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium
        )
        // This is the only weighted child of the outer Column, so it is measured last and gets all
        // remaining height. When the content above is taller than the screen, it shrinks to zero.
        Spacer(modifier = Modifier.weight(1f))

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Each tap passes the policy address to openUrl.
                Text(
                    modifier = Modifier.clickable {
                        openUrl("https://vendor.example/privacy/find_apps_privacy_policy.html")
                    },
                    text = "《查应用隐私协议》",
                    color = themeColor,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Text(
                text = "示例企业版权所有",
                color = Color.White,
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                text = "Copyright @ 2024 示例企业.All Right Reserved",
                color = Color.White,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(modifier = Modifier.height(40.dp))
        }
    }
}

/**
 * Queries PackageManager with flags 0 for the running app's own package name, which is always
 * installed, so the lookup finds it.
 */
fun getVersionName(): String {
    val context = MyApplication.applicationContext()
    return context.packageManager.getPackageInfo(context.packageName, 0).versionName
}
