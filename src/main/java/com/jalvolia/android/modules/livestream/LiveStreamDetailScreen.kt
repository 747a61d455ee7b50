/*
 * Loads one livestream by slug through the view model and renders it from the view model's
 * loading, error, selected-stream and countdown flows. LiveStreamDetailScreen draws the app bar
 * and share action, then picks a loading, error, not-found or content view. LiveStreamContent
 * picks a full-height web layout or a scrollable layout, and in the scrollable one picks a player
 * by live, upcoming or ended status and by stream type. VideoPlayer plays HLS, RTMP and DASH
 * through ExoPlayer, while the three WebView players load the stream URL and destroy their WebView
 * when it is released. The view model's countdown timer is stopped when the screen leaves
 * composition.
 */
package com.jalvolia.android.modules.livestream

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Share
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.jalvolia.android.NetworkConstants
import com.jalvolia.android.models.LiveStream
import com.jalvolia.android.models.StreamType
import com.jalvolia.android.ui.theme.templeAppColorScheme
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.ireward.htmlcompose.HtmlText

/**
 * Top-level screen: each collected StateFlow is read as Compose state, so any new emission
 * recomposes the screen with the latest values.
 */
@Composable
fun LiveStreamDetailScreen(
    viewModel: LiveStreamViewModel,
    livestreamSlug: String?,
    onNavigateBack: () -> Unit,
) {
    // Captured during composition and used later by the share click handler to start the chooser
    // activity.
    val context = LocalContext.current
    val isLoading by viewModel.isLoading.collectAsState()
    val livestream by viewModel.selectedStream.collectAsState()
    val error by viewModel.error.collectAsState()
    val countdownText by viewModel.countdownText.collectAsState()

    // Fetch livestream details when the screen loads
    LaunchedEffect(livestreamSlug) {
        // Keyed on the slug, so the fetch runs again only when the slug changes; a null slug sends
        // no request and the screen shows whatever state the view model already holds.
        livestreamSlug?.let { slug ->
            viewModel.fetchLiveStreamDetails(slug)
        }
    }

    // Keyed on Unit, so it registers once per entry into composition and onDispose runs only when
    // the screen leaves, not on recomposition.
    DisposableEffect(Unit) {
        onDispose {
            // Cancel any timers when leaving the screen
            viewModel.stopCountdownTimer()
        }
    }

    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // App bar
        TopAppBar(
            title = {
                Text(livestream?.title ?: "Live Stream", maxLines = 1)
            },
            navigationIcon = {
                IconButton(onClick = onNavigateBack) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Back",
                    )
                }
            },
            actions = {
                if (livestream != null) {
                    // Shown only while a stream is loaded; the `!!` is needed because delegated
                    // state cannot be smart cast, and the surrounding null check covers it. A
                    // stream with slug "morning-prayer" shares BASE_URL followed by
                    // "/live-streams/morning-prayer".
                    IconButton(
                        onClick = {
                            val shareUrl = "${NetworkConstants.BASE_URL}/live-streams/${livestream!!.slug}"
                            val shareIntent =
                                Intent().apply {
                                    // ACTION_SEND with a text/plain body, wrapped in a chooser so
                                    // the user picks the target app each time.
                                    action = Intent.ACTION_SEND
                                    putExtra(Intent.EXTRA_TEXT, shareUrl)
                                    type = "text/plain"
                                }
                            context.startActivity(
                                Intent.createChooser(
                                    shareIntent,
                                    "Share livestream",
                                ),
                            )
                        },
                    ) {
                        Icon(
                            imageVector = Icons.Default.Share,
                            contentDescription = "Share livestream",
                        )
                    }
                }
            },
            backgroundColor = templeAppColorScheme.primary,
            contentColor = Color.White,
        )

        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(16.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Branch order sets priority: loading beats error, and error beats a missing stream,
            // so a previously loaded stream is hidden while a new fetch runs or after it fails.
            when {
                isLoading -> {
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.Center),
                        color = templeAppColorScheme.primary,
                    )
                }
                error != null -> {
                    Text(
                        text = error ?: "An error occurred",
                        modifier = Modifier.align(Alignment.Center),
                        color = Color.Red,
                    )
                }
                // Reached when loading is done, no error is set and nothing was selected,
                // including the case where the slug was null and no fetch ran.
                livestream == null -> {
                    Text(
                        text = "Live stream not found",
                        modifier = Modifier.align(Alignment.Center),
                    )
                }
                else -> {
                    // The earlier branch has ruled out null; `!!` is needed only because the
                    // delegated state cannot be smart cast.
                    LiveStreamContent(
                        livestream = livestream!!,
                        viewModel = viewModel,
                        countdownText = countdownText,
                    )
                }
            }
        }
    }
}

/**
 * Renders one loaded stream and chooses between the full-height web layout and the scrollable
 * layout with a fixed-height player box.
 */
@Composable
fun LiveStreamContent(
    livestream: LiveStream,
    viewModel: LiveStreamViewModel,
    countdownText: String,
) {
    val scrollState = rememberScrollState()

    // Log the stream state whenever the stream id changes
    LaunchedEffect(livestream.id) {
        // Keyed on the stream id, so these debug lines are written once per stream shown rather
        // than on every recomposition.
        android.util.Log.d("LiveStreamContent", "Rendering livestream: id=${livestream.id}, type=${livestream.type}, isActive=${livestream.isActive}, startsAt=${livestream.startsAt}, endsAt=${livestream.endsAt}")
        android.util.Log.d("LiveStreamContent", "Status checks - isLive: ${viewModel.isLive(livestream)}, isUpcoming: ${viewModel.isUpcoming(livestream)}, isPast: ${viewModel.isPast(livestream)}")
    }

    // Check if we should use full-screen WebView layout
    // Use full-screen layout ONLY for live streams with CUSTOM or YOUTUBE types
    val streamType = StreamType.fromString(livestream.streamType)
    // True only for a live stream whose type parses to CUSTOM or YOUTUBE; a live FACEBOOK or HLS
    // stream, or any stream that is upcoming or ended, uses the scrollable layout instead.
    val isFullScreenWebViewLayout =
        viewModel.isLive(livestream) &&
            (streamType == StreamType.CUSTOM || streamType == StreamType.YOUTUBE)

    // This column is not scrollable, so fillMaxSize on the player takes the height left below the
    // title and description; inside a verticalScroll column the height is unbounded and the player
    // could not fill it.
    if (isFullScreenWebViewLayout) {
        // Full-screen WebView layout - optimized for iframe/WebView embeds with live streams
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Title
            Text(
                text = livestream.title,
                modifier = Modifier.padding(16.dp),
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
            )

            // Description
            livestream.description?.let { desc ->
                HtmlText(
                    text = desc,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    style =
                        TextStyle(
                            color = Color.DarkGray,
                            fontSize = 16.sp,
                            lineHeight = 24.sp,
                        ),
                )
            }

            // Full-screen WebView player
            when (streamType) {
                // YouTube URLs go to the WebView player that hands non-web links to other apps and
                // allows autoplay.
                StreamType.YOUTUBE -> {
                    SimpleWebViewPlayer(
                        videoUrl = livestream.streamUrl,
                        modifier =
                            Modifier
                                .fillMaxSize()
                                .padding(top = 8.dp),
                    )
                }
                // Custom embeds load in a plain WebView that keeps every navigation inside it.
                StreamType.CUSTOM -> {
                    CustomIframePlayer(
                        iframeUrl = livestream.streamUrl,
                        modifier =
                            Modifier
                                .fillMaxSize()
                                .padding(top = 8.dp),
                    )
                }
                else -> {
                    // Should not reach here in full-screen layout, but just in case
                    CustomIframePlayer(
                        iframeUrl = livestream.streamUrl,
                        modifier =
                            Modifier
                                .fillMaxSize()
                                .padding(top = 8.dp),
                    )
                }
            }

        }
    } else {
        // Standard scrollable layout for all other streams
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
        // Video player
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(300.dp)
                    .background(Color.Black),
            contentAlignment = Alignment.TopStart,
        ) {
            // Status priority: live first, then upcoming, and everything else, past or otherwise,
            // shows the ended message.
            when {
                viewModel.isLive(livestream) -> {
                    // Show live player
                    when (StreamType.fromString(livestream.streamType)) {
                        // A live YouTube stream never reaches this branch, since that case takes
                        // the full-height layout above; the same holds for CUSTOM in the else
                        // branch.
                        StreamType.YOUTUBE -> {
                            SimpleWebViewPlayer(
                                videoUrl = livestream.streamUrl,
                                modifier = Modifier.fillMaxSize(),
                            )
                        }
                        // Only these three types are played natively through ExoPlayer; the type
                        // string is parsed again here rather than reusing streamType.
                        StreamType.HLS, StreamType.RTMP, StreamType.DASH -> {
                            VideoPlayer(
                                videoUrl = livestream.streamUrl,
                                streamType = StreamType.fromString(livestream.streamType),
                                modifier = Modifier.fillMaxSize(),
                            )
                        }
                        // Facebook streams are loaded as a web page in a WebView rather than
                        // played natively.
                        StreamType.FACEBOOK -> {
                            FacebookPlayer(
                                videoUrl = livestream.streamUrl,
                                modifier = Modifier.fillMaxSize(),
                            )
                        }
                        else -> {
                            CustomIframePlayer(
                                iframeUrl = livestream.streamUrl,
                                modifier = Modifier.fillMaxSize(),
                            )
                        }
                    }
                }
                // The countdown text comes from the view model's flow, so this label updates on
                // each emission while the timer runs.
                viewModel.isUpcoming(livestream) -> {
                    // Show upcoming stream message
                    Box(
                        modifier =
                            Modifier
                                .fillMaxSize()
                                .background(Color.Black),
                        contentAlignment = Alignment.Center,
                    ) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(
                                text = "Stream starts soon",
                                color = Color.White,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            Spacer(modifier = Modifier.height(16.dp))
                            Text(
                                text = countdownText,
                                color = Color.White,
                                fontSize = 24.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
                else -> {
                    // Show ended stream message
                    Box(
                        modifier =
                            Modifier
                                .fillMaxSize()
                                .background(Color.Black),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Also shown for a stream that is neither live nor upcoming but not past,
                        // because the else branch does not test isPast.
                        Text(
                            text = "This stream has ended",
                            color = Color.White,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        // Title
        Text(
            text = livestream.title,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
        )

        Spacer(modifier = Modifier.height(8.dp))

        // Date
        livestream.startsAt?.let { startsAt ->
            Text(
                text = "Scheduled for: ${viewModel.formatStreamDate(startsAt)}",
                color = Color.Gray,
                fontSize = 14.sp,
            )
            Spacer(modifier = Modifier.height(8.dp))
        }

        // Description (HTML)
        livestream.description?.let { desc ->
            HtmlText(
                text = desc,
                style =
                    TextStyle(
                        color = Color.DarkGray,
                        fontSize = 16.sp,
                        lineHeight = 24.sp,
                    ),
            )
        } ?: Text(
            text = "No description available",
            color = Color.Gray,
            fontSize = 16.sp,
            fontStyle = FontStyle.Italic,
        )

        Spacer(modifier = Modifier.height(24.dp))

        }
    }
}

/**
 * Plays a URL through ExoPlayer inside a StyledPlayerView, or shows an error panel when the player
 * cannot be built, the media item cannot be set, or playback fails.
 */
@Composable
fun VideoPlayer(
    videoUrl: String,
    streamType: StreamType,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Remembered so that errors raised inside the player setup or listener survive recomposition
    // and switch the UI to the error panel.
    var hasError by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf("") }

    // Built once per entry into composition and keyed on nothing, so the player keeps the videoUrl
    // it was first given even if a later recomposition passes another one.
    val exoPlayer = remember {
        try {
            ExoPlayer.Builder(context).build().apply {
                // The inner try catches media-item setup failures while still returning the built
                // player, so the player is non-null but hasError is true, and it is still released
                // on dispose.
                try {
                    val mediaItem = MediaItem.Builder()
                        .setUri(Uri.parse(videoUrl))
                        .build()

                    setMediaItem(mediaItem)
                    prepare()
                    // Playback starts as soon as the player is ready, without the user pressing
                    // play.
                    playWhenReady = true

                    // Listener for playback errors
                    addListener(object : Player.Listener {
                        // Called on playback failure after preparation; setting hasError swaps the
                        // player view for the error panel on the next recomposition.
                        override fun onPlayerError(error: PlaybackException) {
                            hasError = true
                            errorMessage = "Failed to play video: ${error.message ?: "Unknown error"}"
                            android.util.Log.e("VideoPlayer", "ExoPlayer error: ${error.message}", error)
                        }
                    })
                } catch (e: Exception) {
                    hasError = true
                    errorMessage = "Invalid video source"
                    android.util.Log.e("VideoPlayer", "Error setting up media item", e)
                }
            }
        } catch (e: Exception) {
            hasError = true
            errorMessage = "Failed to initialize video player"
            android.util.Log.e("VideoPlayer", "Error creating ExoPlayer", e)
            // The remember result is null only when the builder itself throws; every later null
            // check on exoPlayer covers this case.
            null
        }
    }

    // Stops and releases the player when the composable leaves composition, freeing its decoders
    // and network connection; a null player is skipped.
    DisposableEffect(Unit) {
        onDispose {
            exoPlayer?.let {
                it.stop()
                it.release()
            }
        }
    }

    // Either flag shows the panel; a null player with an empty message falls back to the generic
    // "Unable to load video" text.
    if (hasError || exoPlayer == null) {
        Box(
            modifier = modifier.background(Color.Black),
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = errorMessage.ifEmpty { "Unable to load video" },
                    color = Color.White,
                    fontSize = 16.sp,
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "Please try again later",
                    color = Color.Gray,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center
                )
            }
        }
    } else {
        // The factory runs once per view, so the player is attached a single time and later
        // recompositions reuse the same StyledPlayerView.
        AndroidView(
            factory = {
                StyledPlayerView(it).apply {
                    player = exoPlayer
                }
            },
            modifier = modifier,
        )
    }
}

/**
 * WebView player for URL-based streams such as YouTube, with JavaScript and DOM storage enabled
 * and media allowed to start without a tap.
 */
@Composable
fun SimpleWebViewPlayer(
    videoUrl: String,
    modifier: Modifier = Modifier,
) {
    AndroidView(
        factory = { ctx ->
            WebView(ctx).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.mediaPlaybackRequiresUserGesture = false

                webViewClient =
                    object : WebViewClient() {
                        // Returning false lets the WebView load http and https pages itself; other
                        // schemes are sent to an ACTION_VIEW activity and always return true, so
                        // the WebView never tries to load them. A link with no app to handle it is
                        // dropped without any message.
                        override fun shouldOverrideUrlLoading(
                            view: WebView?,
                            request: WebResourceRequest?,
                        ): Boolean {
                            // A null request has no URL to inspect, so loading proceeds in the
                            // WebView as usual.
                            val uri = request?.url ?: return false
                            if (uri.scheme == "http" || uri.scheme == "https") return false
                            // Hand non-web links (e.g. app deep links) to the system
                            return try {
                                ctx.startActivity(Intent(Intent.ACTION_VIEW, uri))
                                true
                            } catch (e: ActivityNotFoundException) {
                                true
                            }
                        }
                    }

                // Loaded directly as a page URL inside the factory, so it runs once when the view
                // is created; a later change to videoUrl does not reload the page.
                loadUrl(videoUrl)
            }
        },
        modifier = modifier,
        // Leaving the screen ends the page and its media
        onRelease = { it.destroy() },
    )
}

/**
 * Loads an embed URL in a WebView with JavaScript on; unlike SimpleWebViewPlayer it keeps DOM
 * storage and the media gesture rule at their defaults and keeps every link inside the WebView.
 */
@Composable
fun CustomIframePlayer(
    iframeUrl: String,
    modifier: Modifier = Modifier,
) {
    AndroidView(
        factory = { ctx ->
            WebView(ctx).apply {
                settings.javaScriptEnabled = true
                // A bare WebViewClient makes the WebView open followed links itself rather than
                // sending them to an outside browser.
                webViewClient = WebViewClient()
                loadUrl(iframeUrl)
            }
        },
        modifier = modifier,
        // Leaving the screen ends the page and its media
        onRelease = { it.destroy() },
    )
}

/**
 * Same WebView setup as CustomIframePlayer, used for live Facebook streams in the scrollable
 * layout.
 */
@Composable
fun FacebookPlayer(
    videoUrl: String,
    modifier: Modifier = Modifier,
) {
    AndroidView(
        factory = { ctx ->
            WebView(ctx).apply {
                settings.javaScriptEnabled = true
                // A bare WebViewClient keeps link navigation inside this WebView instead of
                // opening an outside browser.
                webViewClient = WebViewClient()
                loadUrl(videoUrl)
            }
        },
        modifier = modifier,
        // Leaving the screen ends the page and its media
        onRelease = { it.destroy() },
    )
}
