/*
 * Builds a reusable title bar as a Box that layers an optional back icon, a centered white title,
 * an optional clickable icon at the end, and an optional 1 dp bottom line in bgColor. Callers pass
 * click handlers as lambdas, and flags choose which parts appear. The two spacer helpers give
 * fixed horizontal or vertical gaps, and one of them insets the right icon from the edge.
 */
package com.ralmetor.findapps

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralmetor.findapps.ui.theme.bgColor

@Composable
fun TitleBarCompose(
    modifier: Modifier = Modifier,
    onBackClick: () -> Unit={},
    isShowBack:Boolean= true,
    title: String ="",
    rightViewVisible: Boolean = false,
    onRightViewClick: () -> Unit={},
    rightViewResource: Int = R.drawable.about,
    isShowBottomLine:Boolean=true
){
    // Box stacks its children in one layer, so each child's alignment places it; the back icon has
    // no alignment and sits at the top start.
    Box(modifier = modifier
        .fillMaxWidth()
        .wrapContentHeight()) {
      if(isShowBack){
          // Padding comes before clickable, so both the drawn icon and its click area are the
          // inner 30 dp of the 50 dp box.
          Image(
              painter = painterResource(id = R.drawable.white_back),
              contentDescription = "",
              modifier = Modifier
                  .size(50.dp)
                  .padding(10.dp)
                  .clickable(onClick = onBackClick)
          )
      }
        Text(text = title, modifier= Modifier.align(Alignment.Center),
        color = Color.White,
        style = MaterialTheme.typography.titleLarge)
        if(rightViewVisible){
            // With 15 dp padding the right icon draws at 20 dp within 50 dp, and the trailing 10
            // dp spacer keeps it off the end edge.
            Row(modifier=Modifier.align(Alignment.CenterEnd)){
                Image(
                    painter = painterResource(id = rightViewResource),
                    contentDescription = "",
                    modifier = Modifier
                        .size(50.dp)
                        .padding(15.dp)
                        .clickable(onClick = onRightViewClick)
                )
                HorizontalSpacer(width = 10.dp)
            }
        }
       // The line is aligned to the bottom of the Box, so it overlays the bar's lowest 1 dp
       // instead of adding height.
       if(isShowBottomLine){
           Spacer(modifier = Modifier
               .height(1.dp)
               .fillMaxWidth()
               .align(Alignment.BottomCenter)
               .background(bgColor)
           )
       }
    }
}
@Composable
fun HorizontalSpacer(width: Dp) {
    Spacer(modifier = Modifier.width(width))
}
@Composable
fun VerticalSpacer(height:Dp){
    Spacer(modifier = Modifier.height(height))
}
