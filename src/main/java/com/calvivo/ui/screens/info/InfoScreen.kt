/*
 * Renders a scrolling information page made of four cards: a branded header, contact actions,
 * license-portal actions and a device and license summary. InfoScreen works out once per
 * composition whether the layout is compact from the screen width. It passes that flag into every
 * size choice and into InfoActionBox, which lays out each card entry as either a stacked column or
 * a row with a button at the side. Button taps go to openExternalUrl or, for the owner link,
 * openEmailAddress; both launch an Android intent and catch failures instead of letting them
 * propagate. Navigation to settings is handed back to the caller through onOpenSettingsRequested.
 */
package com.calvivo.ui.screens.info

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.calvivo.data.local.datastore.AppSettings
import com.calvivo.ui.components.BrandLogoImage
import com.calvivo.ui.components.HybridButton
import com.calvivo.ui.desktop.DesktopVerticalScrollbar
import com.calvivo.ui.i18n.LocalAppStrings
import com.calvivo.ui.theme.DiviniBgCard
import com.calvivo.ui.theme.DiviniBgDeep
import com.calvivo.ui.theme.DiviniBgSurface
import com.calvivo.ui.theme.DiviniBorderGlass
import com.calvivo.ui.theme.DiviniCyan
import com.calvivo.ui.theme.DiviniMagenta
import com.calvivo.ui.theme.DiviniPurple
import com.calvivo.ui.theme.DiviniPurpleDeep
import com.calvivo.ui.theme.DiviniSuccess
import com.calvivo.ui.theme.DiviniTextSecondary

/**
 * Reads settings only for branding and license state, and shows deviceId, deviceName and
 * currentAppVersion as given. The screen holds no state beyond scroll position and one focus flag,
 * so everything else is recomputed from the parameters on each recomposition.
 */
@Composable
fun InfoScreen(
    settings: AppSettings,
    deviceId: String,
    deviceName: String,
    currentAppVersion: String,
    onOpenSettingsRequested: () -> Unit
) {
    // Labels come from a composition local, so a change of language supplied above this screen
    // recomposes every localized label.
    val strings = LocalAppStrings.current
    val context = LocalContext.current

    // A width below 700 dp counts as compact. A 600 dp screen gets 12 dp side padding and 14 dp
    // card padding, while a 960 dp screen gets 32 dp and 20 dp. The value is read from the current
    // configuration, so a rotation or resize that crosses the threshold recomposes with the other
    // layout.
    val isCompactScreen = LocalConfiguration.current.screenWidthDp < 700
    val sectionPadding = if (isCompactScreen) 12.dp else 32.dp
    val cardPadding = if (isCompactScreen) 14.dp else 20.dp
    // Remembered across recompositions and shared by the scrolling Column and the overlay
    // scrollbar, so both work from the same offset.
    val scrollState = rememberScrollState()

    // The Box lets the scrollbar be drawn over the right edge of the scrolling Column rather than
    // inside it, so the scrollbar does not move with the content.
    Box(modifier = Modifier.fillMaxSize().background(DiviniBgDeep)) {
        // Padding comes after verticalScroll, so it belongs to the scrolled content and moves with
        // it instead of forming a fixed frame.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(DiviniBgDeep)
                .verticalScroll(scrollState)
                .padding(
                    horizontal = sectionPadding,
                    vertical = if (isCompactScreen) 12.dp else 20.dp
                ),
            verticalArrangement = Arrangement.spacedBy(if (isCompactScreen) 14.dp else 20.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // 1. Header
            val isBrandLicensedAndBranded = settings.isLicenseActive && settings.brandingEnabled
            // Custom brand text is used only when the license is active, branding is on and the
            // stored value is non-blank; otherwise the localized title or subtitle is shown. For
            // example, an active, branded setup with a name of "  My Brand  " displays "My Brand"
            // after trimming.
            val activeBrandName = if (isBrandLicensedAndBranded && settings.brandName.isNotBlank()) settings.brandName.trim() else strings.infoScreenTitle
            val activeBrandSubtitle = if (isBrandLicensedAndBranded && settings.brandSubtitle.isNotBlank()) settings.brandSubtitle.trim() else strings.infoScreenSubtitle
            // Without active branding the logo URL is empty, so BrandLogoImage gets no stored logo
            // and only the name passed beside it.
            val activeBrandLogoUrl = if (isBrandLicensedAndBranded) settings.brandLogoUrl.trim() else ""

            // Logo, spacer, then a text column weighted to take the remaining width, so long brand
            // or subtitle text wraps inside the card instead of pushing past it.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(DiviniBgCard)
                    .border(1.dp, DiviniBorderGlass, RoundedCornerShape(14.dp))
                    .padding(cardPadding),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The ifBlank fallback only takes effect when the localized title is itself blank,
                // because a branded name that reaches this point has already been trimmed and
                // checked as non-blank.
                BrandLogoImage(
                    logoUrl = activeBrandLogoUrl,
                    brandName = activeBrandName.ifBlank { "ExampleTV" },
                    modifier = Modifier
                        .size(if (isCompactScreen) 48.dp else 64.dp)
                        .clip(RoundedCornerShape(12.dp))
                )
                Spacer(modifier = Modifier.width(if (isCompactScreen) 12.dp else 16.dp))
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = activeBrandName,
                        color = Color.White,
                        fontSize = if (isCompactScreen) 16.sp else 20.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = activeBrandSubtitle,
                        color = DiviniTextSecondary,
                        fontSize = if (isCompactScreen) 12.sp else 13.sp
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    // The version is prefixed with "v", so a currentAppVersion of 2.3.1 reads
                    // v2.3.1; the rest of the line is fixed text.
                    Text(
                        text = "Version : v$currentAppVersion  •  ErsatzTV 8409 • M3U/XMLTV • Xtream • Stalker MAG • SRT",
                        color = DiviniCyan,
                        fontSize = if (isCompactScreen) 11.sp else 12.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(modifier = Modifier.height(6.dp))

                    // Starts false and changes only through the onFocusChanged callback below.
                    // Being remembered, it keeps the highlight in place across recompositions
                    // while remote or keyboard focus rests on the link.
                    var ownerLinkFocused by remember { mutableStateOf(false) }

                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalArrangement = Arrangement.Center
                    ) {
                        Text(
                            text = strings.infoOwnerLabel,
                            modifier = Modifier.align(Alignment.CenterVertically),
                            color = Color(0xFFCBD5E1),
                            fontSize = if (isCompactScreen) 11.sp else 12.sp
                        )

                        // Modifier order matters here. clip comes first so the focus background
                        // and border are rounded. onFocusChanged sits before clickable so it
                        // observes the focus target that clickable creates. padding comes last so
                        // the padded area is both highlighted and clickable.
                        Text(
                            text = "Alex Martin",
                            modifier = Modifier
                                .align(Alignment.CenterVertically)
                                .clip(RoundedCornerShape(6.dp))
                                .then(
                                    if (ownerLinkFocused) {
                                        // Applied only while focused; the unfocused branch adds
                                        // nothing, so the link then shows as plain underlined
                                        // text.
                                        Modifier
                                            .background(DiviniPurpleDeep)
                                            .border(1.5.dp, DiviniCyan, RoundedCornerShape(6.dp))
                                    } else Modifier
                                )
                                .onFocusChanged { ownerLinkFocused = it.isFocused }
                                .clickable { openEmailAddress(context, "amartin@exampletv.example") }
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                            color = DiviniCyan,
                            fontSize = if (isCompactScreen) 11.sp else 12.sp,
                            fontWeight = FontWeight.Bold,
                            textDecoration = TextDecoration.Underline
                        )
                    }
                    Spacer(modifier = Modifier.height(2.dp))
                    Text(
                        text = "© 2026 Example Studio. All rights reserved.",
                        color = DiviniTextSecondary,
                        fontSize = if (isCompactScreen) 10.sp else 11.sp
                    )
                }
            }

            // 2. Contact Information Box
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(DiviniBgCard)
                    .border(1.dp, DiviniBorderGlass, RoundedCornerShape(12.dp))
                    .padding(cardPadding),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = strings.infoContactCardTitle,
                    color = Color.White,
                    fontSize = if (isCompactScreen) 15.sp else 17.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(12.dp))

                // Support
                InfoActionBox(
                    isCompactScreen = isCompactScreen,
                    buttonLabel = "✉ support@exampletv.example",
                    buttonColor = DiviniPurpleDeep,
                    onClick = { openExternalUrl(context, "mailto:support@exampletv.example") }
                ) {
                    // Content lambdas run inside InfoActionBox's inner Column, so these lines
                    // stack vertically whichever layout the compact flag selects.
                    Text(strings.infoSupportEmailLabel, color = DiviniTextSecondary, fontSize = 12.sp)
                    Spacer(modifier = Modifier.height(2.dp))
                    Text("support@exampletv.example", color = DiviniCyan, fontSize = if (isCompactScreen) 15.sp else 18.sp, fontWeight = FontWeight.ExtraBold)
                }
                Spacer(modifier = Modifier.height(10.dp))

                // Info General
                InfoActionBox(
                    isCompactScreen = isCompactScreen,
                    buttonLabel = "✉ info@exampletv.example",
                    buttonColor = DiviniBgCard,
                    onClick = { openExternalUrl(context, "mailto:info@exampletv.example") }
                ) {
                    Text(strings.infoGeneralEmailLabel, color = DiviniTextSecondary, fontSize = 12.sp)
                    Spacer(modifier = Modifier.height(2.dp))
                    Text("info@exampletv.example", color = DiviniMagenta, fontSize = if (isCompactScreen) 15.sp else 18.sp, fontWeight = FontWeight.ExtraBold)
                }
                Spacer(modifier = Modifier.height(10.dp))

                // Website
                InfoActionBox(
                    isCompactScreen = isCompactScreen,
                    buttonLabel = strings.infoOpenWebsiteBtn,
                    buttonColor = DiviniPurpleDeep,
                    onClick = { openExternalUrl(context, "https://www.exampletv.example") }
                ) {
                    Text(strings.infoMainWebsiteLabel, color = DiviniTextSecondary, fontSize = 12.sp)
                    Spacer(modifier = Modifier.height(2.dp))
                    Text("www.exampletv.example", color = Color.White, fontSize = if (isCompactScreen) 15.sp else 17.sp, fontWeight = FontWeight.Bold)
                }
            }

            // 3. License Portal Box
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(DiviniBgCard)
                    .border(1.dp, DiviniBorderGlass, RoundedCornerShape(12.dp))
                    .padding(cardPadding),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = strings.infoLicensePortalCardTitle,
                    color = Color.White,
                    fontSize = if (isCompactScreen) 15.sp else 17.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = strings.infoLicensePortalDesc,
                    color = Color(0xFFCBD5E1),
                    fontSize = if (isCompactScreen) 12.sp else 13.sp
                )
                Spacer(modifier = Modifier.height(12.dp))

                // Client portal
                InfoActionBox(
                    isCompactScreen = isCompactScreen,
                    borderColor = DiviniCyan,
                    buttonLabel = strings.infoOpenLicensePortalBtn,
                    buttonColor = DiviniSuccess,
                    onClick = { openExternalUrl(context, "http://portal.exampletv.example:8080") }
                ) {
                    // This label and the two lines in the next entry are fixed text rather than
                    // LocalAppStrings entries, so they do not change with the app language.
                    Text("URL du Portail Client (:8080) :", color = DiviniTextSecondary, fontSize = 12.sp)
                    Spacer(modifier = Modifier.height(2.dp))
                    Text("http://portal.exampletv.example:8080", color = DiviniCyan, fontSize = if (isCompactScreen) 14.sp else 17.sp, fontWeight = FontWeight.ExtraBold)
                }
                Spacer(modifier = Modifier.height(10.dp))

                // Direct APK download
                InfoActionBox(
                    isCompactScreen = isCompactScreen,
                    buttonLabel = "APK (Port 80)",
                    buttonColor = DiviniPurpleDeep,
                    onClick = { openExternalUrl(context, "http://www.exampletv.example/downloads/exampletv-v1.0-demo.apk") }
                ) {
                    Text("Serveur d'Activation (:8080) : http://activation.exampletv.example:8080", color = DiviniPurple, fontSize = if (isCompactScreen) 11.sp else 12.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(modifier = Modifier.height(2.dp))
                    Text("Téléchargement APK (Port 80) : http://www.exampletv.example/downloads/exampletv-v1.0-demo.apk", color = DiviniTextSecondary, fontSize = if (isCompactScreen) 11.sp else 12.sp)
                }
            }

            // 4. Device & License Information
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(DiviniBgCard)
                    .border(1.dp, DiviniBorderGlass, RoundedCornerShape(12.dp))
                    .padding(cardPadding),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The button calls the caller's callback directly; this screen performs no
                // navigation of its own.
                InfoActionBox(
                    isCompactScreen = isCompactScreen,
                    buttonLabel = strings.infoGoToSettingsBtn,
                    buttonColor = DiviniBgCard,
                    onClick = onOpenSettingsRequested
                ) {
                    Text(
                        text = strings.infoDeviceCardTitle,
                        color = Color.White,
                        fontSize = if (isCompactScreen) 14.sp else 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    // deviceName and deviceId are interpolated exactly as received; empty values
                    // leave empty slots in the line.
                    Text(
                        text = "Poste : $deviceName  •  ID Matériel : $deviceId",
                        color = Color(0xFFCBD5E1),
                        fontSize = if (isCompactScreen) 12.sp else 13.sp
                    )
                    // Suspension is reported only when the license is not active, so an active
                    // license wins even if isLicenseSuspended also returns true.
                    val isSuspended = !settings.isLicenseActive && settings.isLicenseSuspended
                    // Three cases choose the serial text. An active license shows the serial with
                    // an active marker. A suspended one shows the serial, or a dash when it is
                    // blank, with a suspended marker. Otherwise a blank serial shows the demo-mode
                    // label and a non-blank one is shown bare; for example, an inactive,
                    // unsuspended license with serial ABC-1 displays just ABC-1.
                    val displaySerial = when {
                        settings.isLicenseActive -> "${settings.licenseSerialNumber} (Licence Active)"
                        isSuspended -> (if (settings.licenseSerialNumber.isBlank()) "—" else settings.licenseSerialNumber) + " (Licence Suspendue)"
                        else -> if (settings.licenseSerialNumber.isBlank()) "Aucun (Mode Démo 2 canaux)" else settings.licenseSerialNumber
                    }
                    // Red is used only for the suspended case; the active, demo and
                    // inactive-with-serial cases all share the cyan color.
                    Text(
                        text = "Numéro de Série : $displaySerial  •  Tolérance hors-ligne : 3 jours",
                        color = if (isSuspended) Color(0xFFF87171) else DiviniCyan,
                        fontSize = if (isCompactScreen) 12.sp else 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }

        // Fed the same scrollState as the Column and aligned to the Box's right edge, so its
        // position reflects the Column's current scroll offset.
        DesktopVerticalScrollbar(
            state = scrollState,
            modifier = Modifier.align(Alignment.CenterEnd)
        )
    }
}

/**
 * Wraps one block of text and one action button in a bordered surface card. When compact, the text
 * sits above a full-width button; otherwise the text takes the remaining width of a row and the
 * button keeps its natural size on the right, after a 12 dp spacer. borderColor defaults to the
 * glass border, and the client portal entry passes cyan so that entry is drawn with a cyan border.
 */
@Composable
private fun InfoActionBox(
    isCompactScreen: Boolean,
    borderColor: Color = DiviniBorderGlass,
    buttonLabel: String,
    buttonColor: Color,
    onClick: () -> Unit,
    textContent: @Composable ColumnScope.() -> Unit
) {
    if (isCompactScreen) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(DiviniBgSurface)
                .border(1.dp, borderColor, RoundedCornerShape(10.dp))
                .padding(horizontal = 12.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // textContent becomes the content of this Column, which is why it is typed as a
            // ColumnScope extension and can use column-only modifiers.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                content = textContent
            )
            // fillMaxWidth stretches the button across the card in compact mode; the wide branch
            // leaves the button at its natural size.
            HybridButton(
                onClick = onClick,
                modifier = Modifier.fillMaxWidth(),
                containerColor = buttonColor
            ) {
                Text(buttonLabel, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
    } else {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(DiviniBgSurface)
                .border(1.dp, borderColor, RoundedCornerShape(10.dp))
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // weight(1f) makes the text column take the leftover width, so long addresses wrap
            // instead of pushing the button out of the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                content = textContent
            )
            Spacer(modifier = Modifier.width(12.dp))
            // Slightly larger label text than in the compact branch: 13 sp here against 12 sp
            // there.
            HybridButton(onClick = onClick, containerColor = buttonColor) {
                Text(buttonLabel, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

// ─── URL helpers ─────────────────────────────────────────────────────────────

private fun openExternalUrl(context: Context, url: String) {
    // runCatching swallows any exception from startActivity, such as when no installed app handles
    // the URL, so a failed tap does nothing and gives the user no feedback.
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            // NEW_TASK lets the intent start even when the context is not an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        })
    }
}

// Tries SENDTO, then VIEW; if neither opens, copies the address and shows it in a toast.
private fun openEmailAddress(context: Context, email: String) {
    // Both intents below reuse this single mailto URI built from the given address.
    val uri = Uri.parse("mailto:$email")
    // Evaluates to true only if startActivity returns normally; any exception becomes false
    // through getOrElse.
    val primaryOpened = runCatching {
        context.startActivity(Intent(Intent.ACTION_SENDTO, uri).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        })
        true
    }.getOrElse { false }

    // The || short-circuits, so the VIEW intent is tried only when the SENDTO attempt threw.
    val opened = primaryOpened || runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, uri).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        })
        true
    }.getOrElse { false }

    // Copying runs inside its own runCatching, so a missing clipboard service or a failed
    // setPrimaryClip still lets the toast appear.
    if (!opened) {
        runCatching {
            // as? gives null instead of throwing if the service is not a ClipboardManager, and
            // cm?. then skips the copy.
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            cm?.setPrimaryClip(ClipData.newPlainText("Alex Martin", email))
        }
        // The toast shows the address itself, so the user can still read it even when the
        // clipboard copy did not happen.
        Toast.makeText(context, email, Toast.LENGTH_LONG).show()
    }
}
