/*
 * Draws a pairing screen where the user links the device either by scanning a QR image or by
 * typing a PIN, plus a button that leads to another sign-in path. PairingScreen gets a
 * PairingScreenViewModel (the injected one unless a mock is passed) and hands it the pin, URL and
 * ttl once. It then renders from the view model's state flow: qrDrawable feeds QRSection and
 * pinCode feeds PINSection. Events the view model publishes as latestEvent are either handled here
 * or forwarded to the container callback. The layout switches between a side-by-side row with a
 * vertical divider and a stacked column with a horizontal divider, and most sizes are fractions of
 * the configuration's screen dimensions.
 */
package com.evbetia.player.app.onboarding.ui.screens

import android.graphics.drawable.Drawable
import android.content.res.Configuration
import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.google.accompanist.drawablepainter.rememberDrawablePainter
import com.evbetia.player.app.onboarding.OnboardingEvent
import com.evbetia.player.app.onboarding.ui.custom.SecondaryButton
import com.evbetia.player.app.onboarding.ui.custom.AutoSizeText
import com.evbetia.player.app.onboarding.ui.custom.barlowFamily
import com.evbetia.player.app.onboarding.ui.custom.dpForScreen
import com.evbetia.player.app.onboarding.ui.custom.lineHeightForScreen
import com.evbetia.player.app.onboarding.ui.custom.spForScreen
import com.evbetia.player.app.onboarding.ui.theme.onboardingBackground
import com.evbetia.player.app.onboarding.ui.theme.onboardingExternalLink
import com.evbetia.player.app.onboarding.ui.theme.onboardingTextDirtyWhite
import com.evbetia.player.app.onboarding.ui.theme.onboardingTextWhite
import com.evbetia.player.app.onboarding.ui.theme.onboardingViewWhite
import com.evbetia.player.app.onboarding.viewmodel.PairingScreenViewModel
import com.evbetia.player.app.onboarding.viewmodel.mock.MockPairingScreenViewModel
import com.evbetia.player.app.onboarding.viewstate.PairingScreenViewState
import com.evbetia.player.R

/**
 * Entry composable. pinCode, loginUrl and ttl reach the view model once, pushEventToContainer
 * receives every published event except the legacy sign-in one, and a non-null mockViewModel
 * replaces the injected view model.
 */
@Composable
fun PairingScreen(
    pinCode: String,
    loginUrl: String,
    ttl: Long,
    pushEventToContainer: (OnboardingEvent?) -> Unit,
    mockViewModel: PairingScreenViewModel? = null
) {
    // Sizes below read screenWidthDp and screenHeightDp from this configuration, so a
    // configuration change such as rotation recomposes with new fractions.
    val config = LocalConfiguration.current

    val width = dpForScreen(config.screenWidthDp)
    val height = dpForScreen(config.screenHeightDp)

    // Equal values count as portrait, so only a strictly wider result gets the side-by-side row.
    val isLandscape = width > height

    // The elvis operator means hiltViewModel is only requested when no mock is supplied, which
    // lets the previews render with MockPairingScreenViewModel alone.
    val viewModel = mockViewModel ?: hiltViewModel<PairingScreenViewModel>()

    // Collected as Compose State so every new view state recomposes the screen; the State object
    // itself, not its value, is passed down to PINSection.
    val state = viewModel.state.collectAsState()
    val context = LocalContext.current
    val drawable: Drawable? = state.value.qrDrawable

    // Logs the screen view once per entry into composition; the same screen name is reused for the
    // button-click event below.
    LaunchedEffect(Unit) {
        viewModel.sendScreenView("NS_PAIRING_SCREEN")
    }

    // Runs once when the screen enters composition, so new parameter values in later
    // recompositions are not resent; the shown PIN and QR come from the resulting state, not from
    // these parameters directly.
    LaunchedEffect(Unit) {
        viewModel.setPairingData(context, pinCode, loginUrl, ttl)
    }

    // Legacy sign-in is opened here; every other event goes to the container
    LaunchedEffect(state.value.latestEvent) {
        // Keyed on latestEvent, the effect runs on first composition with whatever value the state
        // holds then, and afterwards only when the value changes; the same event published twice
        // in a row does not restart it.
        if (state.value.latestEvent == OnboardingEvent.NavigateToEntryActivity) {
            viewModel.navigateToLegacySignIn(context)
        } else {
            pushEventToContainer(state.value.latestEvent)
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(onboardingBackground),
        contentAlignment = Alignment.TopStart
    ) {

        // requiredHeightIn keeps the glow between the scaled 700 and 1000 even if the Box offers
        // less, Crop fills the full width, and the image is tinted with the brand color.
        val glowPaint = painterResource(id = R.drawable.onboarding_glow_bg)
        Image(
            painter = glowPaint,
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .requiredHeightIn(dpForScreen(700), dpForScreen(1000)),
            contentScale = ContentScale.Crop,
            colorFilter = ColorFilter.tint(color = colorResource(id = R.color.brandColor))
        )

        // Margins that push the logo in from the top-right corner. For a 1270 by 715 landscape
        // screen: top 0.08 × 715 = 57.2dp and end 0.1 × 1270 = 127dp.
        val contentPadding = if (isLandscape) {
            Modifier.padding(
                start = 0.dp,
                top = (config.screenHeightDp * 0.08).dp,
                end = (config.screenWidthDp * 0.1).dp,
                bottom = 0.dp
            )
        } else {
            Modifier.padding(
                start = 0.dp,
                top = (config.screenHeightDp * 0.05).dp,
                end = (config.screenWidthDp * 0.15).dp,
                bottom = 0.dp
            )
        }

        // Logo bounds for the same screen are 0.08 × 715 = 57.2dp tall and 0.12 × 1270 = 152.4dp
        // wide; portrait uses 6% of height and 15% of width.
        val maxLogoHeight = (if(isLandscape) {
            (config.screenHeightDp * 0.08).dp
        } else {
            (config.screenHeightDp * 0.06).dp
        })
        val maxLogoWidth = (if(isLandscape) {
            (config.screenWidthDp * 0.12).dp
        } else {
            (config.screenWidthDp * 0.15).dp
        })

        // Padding comes before height and width in the chain, so the margins are added outside the
        // logo's box rather than taken out of it.
        Image(
            painter = painterResource(id = R.drawable.onboarding_pairing_logo),
            contentDescription = null,
            modifier = Modifier
                .then(contentPadding)
                .align(Alignment.TopEnd)
                .height(maxLogoHeight)
                .width(maxLogoWidth)
        )

        if (isLandscape) {
            // The row is 45% of screen height and 69% of width, centred and lifted by 5% of
            // height; for 1270 by 715 that is about 321.75 by 876.3dp raised 35.75dp. SpaceBetween
            // pushes the QR block left and the PIN block right, with the divider between them.
            Row(
                modifier = Modifier
                    .height((config.screenHeightDp * 0.45).dp)
                    .width((config.screenWidthDp * 0.69).dp)
                    .fillMaxWidth()
                    .align(Alignment.Center)
                    .offset(y = (-(config.screenHeightDp * 0.05)).dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {

                //Left Section
                QRSection(context, drawable, isLandscape, config)

                //Divider
                VerticalDivider(context)

                //Right Section
                PINSection(context, state, viewModel, isLandscape, config)
            }
        } else {
            // Portrait stacks the sections inside 20% side margins, 18% top and 15% bottom; the
            // 20% start matches the bottom block's portrait start, so their left edges line up.
            Column(
                modifier = Modifier
                    .padding(
                        start = (config.screenWidthDp * 0.2).dp,
                        top = (config.screenHeightDp * 0.18).dp,
                        end = (config.screenWidthDp * 0.2).dp,
                        bottom = (config.screenHeightDp * 0.15).dp
                    )
                    .fillMaxSize()
                    .align(Alignment.Center),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {

                //QR Section
                QRSection(context, drawable, isLandscape, config)

                //Divider
                Spacer(modifier = Modifier.height(dpForScreen(56)))
                // Equal spacers above and below keep the divider midway between the QR and PIN
                // blocks.
                HorizontalDivider(context)
                Spacer(modifier = Modifier.height(dpForScreen(56)))

                //PIN Section
                PINSection(context, state, viewModel, isLandscape, config)
            }
        }

        // Pinned to the bottom-left corner regardless of where the sections sit. Only the start
        // inset changes with orientation, 15% of width in landscape and 20% in portrait, with 8%
        // of height kept above the bottom either way.
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .then(
                    if (isLandscape) {
                        Modifier.padding(
                            start = (config.screenWidthDp * 0.15).dp,
                            bottom = (config.screenHeightDp * 0.08).dp
                        )

                    } else {
                        Modifier.padding(
                            start = (config.screenWidthDp * 0.2).dp,
                            bottom = (config.screenHeightDp * 0.08).dp
                        )
                    }
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            val padding = Modifier.padding(start = dpForScreen(10))
            val text = context.getString(R.string.onboarding_pairing_screen_other_title)
            Text(
                text = text,
                modifier = padding,
                style = MaterialTheme.typography.bodyLarge.copy(
                    color = onboardingTextDirtyWhite,
                    fontSize = spForScreen(16),
                    fontWeight = FontWeight.Normal,
                    fontFamily = barlowFamily,
                    lineHeight = lineHeightForScreen(18)
                )
            )
            Spacer(modifier = Modifier.height(dpForScreen(10)))
            val buttonName = context.getString(R.string.onboarding_pairing_screen_other_button)
            // The click first reports an analytics event with the screen name and the localized
            // button label, then raises NavigateToEntryActivity. If the view model publishes that
            // as latestEvent, the keyed effect above opens legacy sign-in instead of forwarding it
            // to the container.
            SecondaryButton(
                icon = R.drawable.ic_settings_gear,
                isLandscape = isLandscape,
                configuration = config,
                text = buttonName,
                action = {
                    viewModel.sendButtonClick(
                        screenName = "NS_PAIRING_SCREEN",
                        buttonName = buttonName
                    )
                    viewModel.onEvent(OnboardingEvent.NavigateToEntryActivity)
                }
            )

        }
    }
}

/**
 * Left or top block: title, body text and a white rounded square holding the QR drawable. In
 * landscape it takes 25% of screen width and 50% of height; in portrait it fills the available
 * width and takes 25% of height.
 */
@Composable
fun QRSection(
    context: Context,
    qrDrawable: Drawable?,
    isLandscape: Boolean,
    configuration: Configuration
) {
    Column(
        modifier = Modifier
            .then(
                if (isLandscape) {
                    Modifier.width((configuration.screenWidthDp * 0.25).dp)
                } else {
                    Modifier.fillMaxWidth()
                }
            )
            .then(
                if (isLandscape) {
                    Modifier.height((configuration.screenHeightDp * 0.5).dp)
                } else {
                    Modifier.height((configuration.screenHeightDp * 0.25).dp)
                }
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        val title = context.getString(R.string.onboarding_pairing_screen_qr_title)
        Text(
            text = title,
            modifier = Modifier,
            style = MaterialTheme.typography.titleLarge.copy(
                color = onboardingTextWhite,
                fontSize = spForScreen(34),
                fontWeight = FontWeight.Bold,
                fontFamily = barlowFamily,
                lineHeight = lineHeightForScreen(36)
            )
        )
        Spacer(modifier = Modifier.height(dpForScreen(16)))
        val body = context.getString(R.string.onboarding_pairing_screen_qr_body)
        Text(
            text = body,
            modifier = Modifier,
            style = MaterialTheme.typography.bodySmall.copy(
                color = onboardingTextDirtyWhite,
                fontSize = spForScreen(16),
                fontWeight = FontWeight.Normal,
                fontFamily = barlowFamily,
                lineHeight = lineHeightForScreen(18)
            )
        )
        Spacer(modifier = Modifier.height(dpForScreen(22)))
        // The square's side follows screen height in landscape and screen width in portrait. For
        // 1270 by 715 landscape it is 0.26 × 715 = 185.9dp; for a 405-wide portrait screen it is
        // 0.26 × 405 = 105.3dp.
        val qrHeight = if(isLandscape){
            (configuration.screenHeightDp * 0.26).dp
        }else{
            (configuration.screenWidthDp * 0.26).dp
        }

        Box(
            modifier = Modifier
                .size(qrHeight)
                .background(onboardingViewWhite, RoundedCornerShape(dpForScreen(8))),
            contentAlignment = Alignment.TopStart
        ) {
            // Until a drawable arrives, the white square is still drawn, just empty. The image is
            // 24% against the box's 26% and centred, so about 1% of the dimension shows as white
            // border on each side, 7.15dp for a 715 height.
            qrDrawable?.let { qr ->
                val qrSize = if(isLandscape){
                    (configuration.screenHeightDp * 0.24).dp
                }else{
                    (configuration.screenWidthDp * 0.24).dp
                }

                Image(
                    painter = rememberDrawablePainter(qr),
                    contentDescription = "QR code image",
                    modifier = Modifier
                        .size(qrSize)
                        .align(Alignment.Center),
                    contentScale = ContentScale.Fit,
                )
            }

        }
    }
}

/**
 * Landscape divider: a thin white line, the localized or label and another line, stacked
 * vertically.
 */
@Composable
fun VerticalDivider(context: Context) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Both lines carry the same weight, so the Column fills the bounded height the Row gives
        // it and the two lines split whatever the padded label leaves, keeping the label centred.
        Spacer(
            modifier = Modifier
                .width(dpForScreen(1))
                .weight(0.1f)
                .background(onboardingViewWhite)
        )
        val text = context.getString(R.string.onboarding_pairing_screen_or)
        Text(
            text = text,
            modifier = Modifier.padding(vertical = dpForScreen(16)),
            style = MaterialTheme.typography.bodyLarge.copy(
                color = onboardingTextDirtyWhite,
                fontSize = spForScreen(16),
                fontWeight = FontWeight.Normal,
                fontFamily = barlowFamily,
                lineHeight = lineHeightForScreen(18)
            )
        )
        Spacer(
            modifier = Modifier
                .width(dpForScreen(1))
                .weight(0.1f)
                .background(onboardingViewWhite)
        )
    }
}

/**
 * Horizontal counterpart used in portrait, with 8 spacers between the label and each line; the
 * label takes its font weight from titleLarge.
 */
@Composable
fun HorizontalDivider(context: Context) {
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // As in the vertical divider, the equal weights split the leftover width, so the label and
        // its spacers stay centred in the full width of the column.
        Spacer(
            modifier = Modifier
                .height(dpForScreen(1))
                .weight(0.1f)
                .background(onboardingViewWhite)
        )

        Spacer(modifier = Modifier.width(dpForScreen(8)))

        val text = context.getString(R.string.onboarding_pairing_screen_or)
        Text(
            text = text,
            modifier = Modifier.padding(vertical = dpForScreen(16)),
            style = MaterialTheme.typography.bodyLarge.copy(
                color = onboardingTextDirtyWhite,
                fontSize = spForScreen(16),
                fontWeight = MaterialTheme.typography.titleLarge.fontWeight
            )
        )

        Spacer(modifier = Modifier.width(dpForScreen(8)))

        Spacer(
            modifier = Modifier
                .height(dpForScreen(1))
                .weight(0.1f)
                .background(onboardingViewWhite)
        )
    }
}

/**
 * Right or bottom block showing instructions and the PIN from view state. Its landscape width is
 * 26% of screen width, one percent more than the QR block, and its heights match QRSection.
 */
@Composable
fun PINSection(
    context: Context,
    state: State<PairingScreenViewState>,
    viewModel: PairingScreenViewModel,
    isLandscape: Boolean,
    configuration: Configuration
) {
    Column(
        modifier = Modifier
            .then(
                if (isLandscape) {
                    Modifier.width((configuration.screenWidthDp * 0.26).dp)
                } else {
                    Modifier.fillMaxWidth()
                }
            )
            .then(
                if (isLandscape) {
                    Modifier.height((configuration.screenHeightDp * 0.5).dp)
                } else {
                    Modifier.height((configuration.screenHeightDp * 0.25).dp)
                }
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        val title = context.getString(R.string.onboarding_pairing_screen_pin_title)
        Text(
            text = title,
            modifier = Modifier,
            style = MaterialTheme.typography.titleLarge.copy(
                color = onboardingTextWhite,
                fontSize = spForScreen(34),
                fontWeight = FontWeight.Bold,
                fontFamily = barlowFamily,
                lineHeight = lineHeightForScreen(36)
            )
        )
        Spacer(modifier = Modifier.height(dpForScreen(16)))
        // The body is three localized strings joined by single spaces; only the middle one, passed
        // through getDomainFromQrURL, gets the external-link color, because the span wraps just
        // that append.
        val body = buildAnnotatedString {
            append(context.getString(R.string.onboarding_pairing_screen_pin_body_1))
            append(" ")

            withStyle(style = SpanStyle(color = onboardingExternalLink)) {
                append(
                    viewModel.getDomainFromQrURL(
                        context.getString(R.string.onboarding_pairing_screen_pin_body_2)
                    )
                )
            }

            append(" ")
            append(context.getString(R.string.onboarding_pairing_screen_pin_body_3))
        }

        Text(
            text = body,
            modifier = Modifier,
            style = MaterialTheme.typography.bodySmall.copy(
                color = onboardingTextDirtyWhite,
                fontSize = spForScreen(16),
                fontWeight = FontWeight.Normal,
                fontFamily = barlowFamily,
                lineHeight = lineHeightForScreen(18)
            )
        )

        Spacer(modifier = Modifier.height(dpForScreen(8)))
        // Reads the pin from view state, not from PairingScreen's pinCode parameter; a null pin
        // falls back to the literal before formatStringWithHyphens runs.
        val pinText = viewModel.formatStringWithHyphens(state.value.pinCode ?: "000000")
        AutoSizeText(
            text = pinText,
            modifier = Modifier,
            maxLines = 1,
            style = MaterialTheme.typography.titleLarge.copy(
                color = onboardingTextWhite,
                fontSize = spForScreen(77),
                fontWeight = FontWeight.Bold,
                fontFamily = barlowFamily
            ),
        )
    }
}

/**
 * Landscape preview at 1270 by 715 with the mock view model, so no injected dependencies are
 * needed to render it.
 */
@Preview(
    apiLevel = 34,
    device = "id:tv_4k",
    heightDp = 715,
    showBackground = true,
    uiMode = Configuration.UI_MODE_TYPE_TELEVISION,
    widthDp = 1270
)
@Composable
fun PairingScreenTvPreview() {
    PairingScreen(
        pinCode = "A7-3k-FX",
        loginUrl = "https://www.wikipedia.org",
        ttl = 1234567890,
        pushEventToContainer = {},
        mockViewModel = MockPairingScreenViewModel()
    )
}

/**
 * Uses the 720p device's own dimensions, with no size override.
 */
@Preview(apiLevel = 34, device = "id:tv_720p")
@Composable
fun PairingScreenTabletPreview() {
    PairingScreen(
        pinCode = "A7-3k-FX",
        loginUrl = "https://www.wikipedia.org",
        ttl = 1234567890,
        pushEventToContainer = {},
        mockViewModel = MockPairingScreenViewModel()
    )
}

/**
 * widthDp and heightDp are swapped relative to the first preview, so the preview gets a
 * taller-than-wide configuration.
 */
@Preview(
    apiLevel = 34,
    device = "id:tv_4k, orientation=landscape",
    heightDp = 1270,
    showBackground = true,
    uiMode = Configuration.UI_MODE_TYPE_TELEVISION,
    widthDp = 715
)
@Composable
fun PairingScreenTvPortraitPreview() {
    PairingScreen(
        pinCode = "A7-3k-FX",
        loginUrl = "https://www.wikipedia.org",
        ttl = 1234567890,
        pushEventToContainer = {},
        mockViewModel = MockPairingScreenViewModel()
    )
}

/**
 * A narrow 405 by 720 size for checking a smaller portrait screen; 405 is the width used in the
 * portrait QR example above.
 */
@Preview(
    apiLevel = 34,
    device = "id:tv_720p, orientation=landscape",
    heightDp = 720,
    widthDp = 405
)
@Composable
fun PairingScreenTabletPortraitPreview() {
    PairingScreen(
        pinCode = "A7-3k-FX",
        loginUrl = "https://www.wikipedia.org",
        ttl = 1234567890,
        pushEventToContainer = {},
        mockViewModel = MockPairingScreenViewModel()
    )
}
