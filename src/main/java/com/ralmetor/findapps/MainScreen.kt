/*
 * Shows the app finder screen: a five-column grid of app icons and names, with a search bar at the
 * bottom, all read from the shared MainActivity.appViewModel. The filteredApps, hint and isLoading
 * flows are collected as state, so any new value recomposes the screen. Each edit in the search
 * field goes back through updateHint, and the grid shows whatever filteredApps emits next.
 * AppGridItem draws one cell and colours the parts of the name listed in the entity's
 * highlightRanges. A tap on a cell passes that entity up through openApp.
 */
package com.ralmetor.findapps

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.ralmetor.findapps.ui.theme.bgColor
import com.ralmetor.findapps.ui.theme.themeColor

/**
 * openApp gets the AppEntity of the tapped cell, and onAboutClick runs from the title bar's right
 * icon; both default to doing nothing.
 */
@Composable
fun MainScreen(
    openApp: (AppEntity) -> Unit = {},
    onAboutClick: () -> Unit = {}
) {
    // 订阅 filteredApps 流
    val apps by MainActivity.appViewModel.filteredApps.collectAsState()
    // hint is the current query; it feeds the text field, the placeholder and the clear button
    // below.
    val hint by MainActivity.appViewModel.hint.collectAsState()
    val isLoading by MainActivity.appViewModel.isLoading.collectAsState()
    // The keyboard controller can be null, which is why the tap handler uses a safe call.
    val controller = LocalSoftwareKeyboardController.current
    // The grid state is remembered here, not inside the grid, so the same state object is reused
    // when the grid comes back after an empty result.
    val gridState = rememberLazyGridState()
    Box(
        Modifier
            .fillMaxSize()
            .background(bgColor)
            .pointerInput(Unit) {
                // Tapping anywhere hides the soft keyboard
                detectTapGestures {
                    controller?.hide()
                }
            },
        contentAlignment = Alignment.Center) {
        // Three cases: empty list while loading shows a spinner; empty and not loading shows a
        // fixed text message; otherwise the title bar and grid. The title bar, and so the about
        // button, only appear when the list has items.
        if (apps.isEmpty()) {
            if (isLoading) {
            CircularProgressIndicator()
            }else{
                Text(text = "没找到",
                    color = Color.White,
                    style = MaterialTheme.typography.bodyLarge)
            }
        } else {
            // weight(1F) on the grid gives it all the height left under the title bar.
            Column(modifier = Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
                TitleBarCompose(isShowBack = false, title = "查应用", rightViewVisible = true,
                    onRightViewClick = {
                        onAboutClick()
                    }, rightViewResource = R.drawable.about)
                // Fixed(5) puts five cells in each row, so 12 apps make rows of 5, 5 and 2.
                LazyVerticalGrid(GridCells.Fixed(5),
                    Modifier
                        .fillMaxWidth()
                        .weight(1F).padding(horizontal = 10.dp),
                    state = gridState,
                    verticalArrangement = Arrangement.spacedBy(1.dp),
                    horizontalArrangement = Arrangement.spacedBy(1.dp)
                )
                {
                    // Each entity becomes one cell, and openApp is passed through unchanged.
                    itemsIndexed(apps,) {index, item ->
                        AppGridItem(index,item,openApp)
                    }
                }

            }


        }
        // The search bar comes after the content in this Box, so it is drawn on top of the grid
        // and pinned to the bottom centre with 20dp side and 30dp vertical insets.
        Box(Modifier.fillMaxWidth().padding(20.dp,30.dp)
            .clip(RoundedCornerShape(30.dp))
            .background(Color.White)
            .align(Alignment.BottomCenter)
            .height(44.dp), contentAlignment = Alignment.TopStart)
        {
            Row(
                Modifier,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Spacer(Modifier.width(20.dp))
                AsyncImage(
                    model = R.drawable.search_icon,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp)
                )
                Spacer(Modifier.width(10.dp))
                // The field holds no text of its own: it shows hint and sends every change to
                // updateHint, so typed text appears only once the view model emits it back.
                BasicTextField(
                    value = hint,
                    onValueChange = { MainActivity.appViewModel.updateHint(it) },
                    modifier = Modifier
                        .fillMaxHeight()
                        .weight(1f)
                        .padding(horizontal = 10.dp),
                    textStyle = MaterialTheme.typography.bodyLarge,
                    decorationBox = { innerTextField ->
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .fillMaxHeight(),
                            contentAlignment = Alignment.CenterStart
                        ) {
                            // The placeholder shows only while the query is empty and sits under
                            // innerTextField in the same Box, so the cursor is drawn over it.
                            if (hint.isEmpty()) {
                                Text(
                                    text = stringResource(R.string.hint),
                                    modifier=Modifier.fillMaxWidth(),
                                    style = MaterialTheme.typography.bodyLarge
                                )
                            }
                            innerTextField()
                        }

                    }
                )
                // The clear button shows only when there is text. Clicking it sets the query to
                // "", which brings back the placeholder and hides the button again.
                if (hint.isNotEmpty()) {
                    Box(
                        Modifier
                            .fillMaxHeight()
                            .aspectRatio(1f)
                            .clickable {
                                MainActivity.appViewModel.updateHint("")
                            }, contentAlignment = Alignment.Center
                    ) {
                        AsyncImage(
                            model = R.drawable.round_close_24,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp)
                        )
                    }
                }
            }
        }
    }
}

/**
 * index is received but the cell is built only from item and openApp.
 */
@Composable
fun AppGridItem(index: Int, item: AppEntity, openApp: (AppEntity) -> Unit) {
    // filterApps sets highlightRanges on the same AppEntity objects and an equal list is not
    // emitted again, so the name is rebuilt whenever the query changes.
    val hint by MainActivity.appViewModel.hint.collectAsState()
    val name = remember(item, hint) {
        buildAnnotatedString {
            append(item.appName)
            // Each (start, end) pair colours the name from start up to, but not including, end;
            // for "Camera" with (0, 3), "Cam" is drawn in themeColor.
            item.highlightRanges.forEach { (start, end) ->
                addStyle(SpanStyle(color = themeColor), start, end)
            }
        }
    }
    Column(
        Modifier
            .clickable { openApp(item) }
            .padding(vertical = 8.dp),
        Arrangement.Top,
        Alignment.CenterHorizontally
    ) {
        // Coil loads the icon from appIconPath at 48dp.
        AsyncImage(
            model = item.appIconPath,
            contentDescription = null,
            modifier = Modifier.size(48.dp)
        )
        // The name is kept to one line and cut with an ellipsis so every cell in a row keeps the
        // same height.
        Text(
            text = name,
            color = Color.White,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
