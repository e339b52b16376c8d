/*
 * Keeps the map objects for one view model in step with that model: the marker, the polygons and
 * the 2D ground overlay, plus the sizes and marker state used to measure the marker on screen.
 * Construction picks a MarkerState and builds marker, polygon and overlay options from the model's
 * property data. addMarker turns the marker and overlay options into map objects, while polygons
 * reach the map only through queued updates. Calls such as showLabel, resetMarker and
 * updateViewModel change markerState and queue closures in updates, which doUpdate later runs
 * against a GoogleMap and clears. Icon bitmaps are drawn on the I/O dispatcher and applied to the
 * marker on the main dispatcher.
 */
package com.quadarix.googlemaps.internal

import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint
import androidx.annotation.ColorInt
import androidx.annotation.IntRange
import com.github.davidmoten.rtree.geometry.Geometries
import com.github.davidmoten.rtree.geometry.Rectangle
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.GroundOverlay
import com.google.android.gms.maps.model.GroundOverlayOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.quadarix.core.MPConstants
import com.quadarix.core.MPDebugLog
import com.quadarix.core.MPFastSphericalUtils
import com.quadarix.core.MPMultiPolygonGeometry
import com.quadarix.core.MPPoint
import com.quadarix.core.MPPolygonGeometry
import com.quadarix.core.MPViewModel
import com.quadarix.googlemaps.converters.toLatLng
import com.quadarix.googlemaps.converters.toLatLngList
import com.quadarix.googlemaps.converters.toMPLatLng
import java.util.EnumMap
import kotlin.math.absoluteValue
import kotlin.math.max
import kotlin.math.round
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Map objects are changed on mainDispatcher and icon bitmaps are built on ioDispatcher; both are
 * parameters and default to the standard main and I/O dispatchers.
 */
internal class ViewState(
    viewModel: MPViewModel,
    internal val mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) {
    /**
     * Stateless helpers for marker anchors, label bitmaps, colors and nullable float math, shared
     * by the instance methods.
     */
    companion object Utils {
        /**
         * Returns the fraction of markerSize at which a point anchor*iconSize pixels from the left
         * lies, plus 5 px when includeMargin is set. Example: a 48 px icon in a 163 px bitmap with
         * anchor 0.5 gives 24/163 ≈ 0.147, so the marker is pinned at the icon's center rather
         * than at the center of the whole bitmap.
         */
        fun calculateMarkerAnchor(
            markerSize: Int,
            iconSize: Int,
            anchor: Float,
            includeMargin: Boolean = false
        ) = (anchor * iconSize + if (includeMargin) 5 else 0) / markerSize

        /**
         * Draws a label using the default Android TextPaint, with support for multiple lines and optional halo
         * The bitmap is generated in the pixel ratio of the current display
         *
         * @param content the label to draw
         * @param icon draw label next to this icon
         * @param showHalo show a halo around the label for readability
         * @param textSize in sp
         * @param textColor text color in AARRGGBB format
         * @param textOpacity the opacity of the text color
         *
         * @returns bitmap with drawn text
         */
        fun drawLabel(
            content: String,
            icon: Bitmap?,
            showHalo: Boolean,
            textSize: Int,
            textColor: String,
            textOpacity: Float,
            typeface: Typeface
        ): Bitmap {
            // The text size goes through MapRenderer.getInPixels. A bad color string yields a
            // transparent paint through getColorInt. The halo is a white shadow of radius 5 with
            // no offset, so it forms a glow around every glyph.
            val labelPaint = TextPaint().apply TextPaint@{
                this@TextPaint.textSize = MapRenderer.getInPixels(textSize).toFloat()
                isFakeBoldText = true
                isAntiAlias = true
                this@TextPaint.typeface = typeface
                color = getColorInt(textColor, textOpacity)

                if (showHalo)
                    setShadowLayer(5f, 0f, 0f, Color.WHITE)
            }

            // Each line is trimmed of leading and trailing characters at or below a space, and the
            // lines are joined again with newlines. Blank lines are kept as empty lines. Example:
            // "  Room 1 \n Floor" becomes "Room 1\nFloor". For an all-blank line, start runs past
            // end and the subsequence is empty.
            val trimmedText = StringBuilder().run {
                content.split("\n").forEachIndexed { index, entry ->
                    var start = 0
                    var end = entry.lastIndex
                    var startFound = false
                    while (start <= end) {
                        val i = if (startFound) end else start
                        val isEmptyChar = entry[i] <= ' '
                        if (!startFound) {
                            if (!isEmptyChar)
                                startFound = true
                            else
                                start++
                        } else {
                            if (isEmptyChar) end-- else break
                        }
                    }

                    append(entry.subSequence(start, end + 1).toString())
                    // A newline is appended between entries but never after the last one, so the
                    // line count is preserved.
                    if (index != content.split("\n").size - 1)
                        append("\n")
                }

                toString()
            }

            // getTextBounds reports bounds relative to the baseline, so top is negative. With
            // several lines, only the widest line's rectangle is kept. Its height is then that of
            // one line, and a tie keeps the earlier line.
            val boundingBox = Rect()
            val multipleLines = trimmedText.split("\n").size > 1
            // Get the text bounds
            if (multipleLines) {
                trimmedText.split("\n").forEach {
                    val tempRect = Rect()
                    labelPaint.getTextBounds(it, 0, it.length, tempRect)

                    if (tempRect.width() > boundingBox.width())
                        boundingBox.set(tempRect)
                }
            } else labelPaint.getTextBounds(trimmedText, 0, trimmedText.length, boundingBox)

            // Calculate the size of the view we intend to draw
            val padding = 5
            val xMarginSpace = 10
            val target = Rect()

            // The width is the text width plus 5 px padding and a 10 px margin, with the icon
            // width added in front when there is an icon. Example: a 48 px icon and 100 px of text
            // give 163. Without an icon the width is at least 15, so it is never zero.
            val width: Int = if (icon != null) {
                // In case there is an icon, add its width as well
                (icon.width + padding) + boundingBox.width() + xMarginSpace
            } else {
                boundingBox.width() + padding + xMarginSpace
            }
            // With several lines the height is (descent − ascent) per line times the line count,
            // plus one descent. Example: a line height of 30, a descent of 7 and two lines give
            // 67. When there is an icon, the icon's height is the minimum.
            val height: Int
            if (icon != null) {
                if (multipleLines) {
                    val lineHeight = (labelPaint.descent() - labelPaint.ascent()).toInt()
                    val totalHeight = lineHeight * trimmedText.split("\n").size + labelPaint.descent().toInt()
                    height = icon.height.coerceAtLeast(totalHeight)
                    // The target rect starts right of the icon and padding. Its height is the
                    // taller of the icon and the widest line's bounds, not the full multi-line
                    // height.
                    target.set(icon.width + padding, 0, width, icon.height.coerceAtLeast(boundingBox.height()))
                } else {
                    height = icon.height.coerceAtLeast(boundingBox.height())
                    target.set(icon.width + padding, 0, width, height)
                }
            } else {
                height = if (multipleLines) {
                    val lineHeight = (labelPaint.descent() - labelPaint.ascent()).toInt()
                    lineHeight * trimmedText.split("\n").size + labelPaint.descent().toInt()
                } else {
                    boundingBox.height()
                }
                // Without an icon, the target covers the full width but only the height of the
                // measured bounds.
                target.set(0, 0, width, boundingBox.height())
            }

            // Create the bitmap and use the canvas to draw on
            val bitmap = Bitmap.createBitmap(
                width.coerceAtMost(8192),
                (if (height == 0) 1 else height).coerceAtMost(8192),
                Bitmap.Config.ARGB_8888
            )
            // The bitmap created above is capped at 8192 px per side, and a zero height becomes 1
            // because Bitmap.createBitmap rejects zero dimensions. The canvas draws straight into
            // that bitmap.
            val canvas = Canvas(bitmap)

            // Subtracting the bounds center from the target center puts the text's center on the
            // target's center. Because the bounds are baseline-relative, y comes out as the
            // baseline. Example: a target of 163x40 starting at x 58, with bounds (0,−22,100,6),
            // gives x = 58 and y = 20 + 8 = 28.
            var x = target.exactCenterX() - boundingBox.exactCenterX()
            var y = target.exactCenterY() - boundingBox.exactCenterY()

            // This is the distance between successive baselines when several lines are drawn.
            val lineHeight = (labelPaint.descent() - labelPaint.ascent()).toInt()

            // Draw the text centered in the target rect
            if (multipleLines) {
                // Without an icon, each line is centered on the target's middle. With an icon, all
                // lines start at the x derived from the widest line.
                if (icon == null) {
                    labelPaint.textAlign = Paint.Align.CENTER
                    x = target.exactCenterX()
                }
                // After this loop, y equals the first baseline plus the line count times
                // lineHeight; the icon placement below relies on that value.
                trimmedText.split("\n").forEach {
                    canvas.drawText(it, x, y, labelPaint)
                    y += lineHeight
                }
            } else {
                canvas.drawText(trimmedText, x, y, labelPaint)
            }

            // Draw the Icon to the left of the text
            icon?.let {
                if (multipleLines) {
                    // The icon's top is half of the final y, minus the first baseline offset.
                    // Example: a first baseline of 28, a lineHeight of 30 and two lines end with y
                    // = 88, so the icon is drawn at 44 − 28 = 16.
                    val dest = y / 2 - (target.exactCenterY() - boundingBox.exactCenterY())
                    canvas.drawBitmap(icon, 0f, dest, labelPaint)
                } else {
                    // With a single line, the icon sits at the top-left corner, and the height is
                    // at least the icon's height.
                    canvas.drawBitmap(icon, 0f, 0f, labelPaint)
                }
            }

            return bitmap
        }

        /**
         * Parses the color with Color.parseColor and replaces its alpha with 255·opacity, rounded.
         * Example: "#FF0000" with opacity 0.5 gives alpha 128, so 0x80FF0000. An unparsable string
         * returns transparent. An opacity outside 0..1 also lands there, because setAlphaComponent
         * throws the same IllegalArgumentException.
         */
        @ColorInt
        fun getColorInt(color: String, opacity: Float): Int {
            return try {
                setAlphaComponent(Color.parseColor(color), (255 * opacity).roundToInt())
            } catch (e: IllegalArgumentException) {
                if (MPDebugLog.isDeveloperMode()) {
                    MPDebugLog.LogE("ViewState", "Was not able to parse color $color")
                }
                Color.TRANSPARENT
            }
        }

        /**
         * Keeps the RGB bits of color and puts alpha into the top byte. Any alpha outside 0..255
         * throws.
         */
        fun setAlphaComponent(@ColorInt color: Int, @IntRange(from = 0, to = 255) alpha: Int): Int {
            if (alpha < 0 || alpha > 255)
                throw IllegalArgumentException("alpha must be between 0 and 255.")
            return color and 0x00ffffff or (alpha shl 24)
        }

        /**
         * Returns the larger of two non-null values, the single non-null value, or 0 when both are
         * null. updateSizes uses it for the marker height.
         */
        fun maxOrZero(value1: Float?, value2: Float?): Float {
            return when {
                value1 != null && value2 != null -> max(value1, value2)
                value1 != null -> value1
                value2 != null -> value2
                else -> 0f
            }
        }
        /**
         * Adds two values, treating a null as absent; both null give 0. Example: null and 30 give
         * 30. updateSizes uses it for the marker width.
         */
        fun plusCoerceValue(value1: Float?, value2: Float?): Float {
            return when {
                value1 != null && value2 != null -> value1 + value2
                value1 != null -> value1
                value2 != null -> value2
                else -> 0f
            }
        }

    }

    /**
     * These are the keys of the pending update map. Queuing under a key that is already present
     * replaces the earlier closure. Because updates is an EnumMap, doUpdate runs the closures in
     * this declaration order, whatever order they were queued in.
     */
    enum class Updates {
        ADD_MARKER,
        ADD_POLYGON,
        ADD_GROUNDOVERLAY,
        UPDATE_ICON,
        ICON_VISIBILITY,
        AREA_VISIBILITY,
        OVERLAY_VISIBILITY,
        MARKER_ANCHOR,
        AREA_FILL_COLOR,
        AREA_STROKE_COLOR,
        AREA_STROKE_WIDTH
    }

    /**
     * Null until addMarker or a queued ADD_MARKER update adds the marker, and null again after
     * destroy.
     */
    private var googleMarker: Marker? = null
    /**
     * Set by updateSizes. Width is the icon width plus the label width, and height is the larger
     * of the two; markerToRectangle uses it for ICON_LABEL.
     */
    private lateinit var markerSize: RectF
    /**
     * Holds the image's bounds, or an empty rect when there is no image or the icon opacity is 0.
     */
    private lateinit var iconSize: RectF
    /**
     * Holds the size of the label bitmap drawn without an icon. updateSizes computes it only once;
     * after that only a label change in updateViewModel recomputes it.
     */
    private lateinit var labelSize: RectF
    /**
     * Built during construction when the model has a marker. addMarker consumes it and sets it to
     * null; the ADD_MARKER update rebuilds it.
     */
    private var markerOptions: MarkerOptions? = null
    /**
     * Null when the model has no 2D image. addMarker consumes it and clears it.
     */
    private var groundOverlayOptions: GroundOverlayOptions? = null

    internal var groundOverlay: GroundOverlay? = null

    /**
     * holds a reference to the marker Bitmap created when the label is shown or hidden
     */
    internal var labelBitmap: Bitmap?= null

    /**
     * The current model. updateViewModel compares an incoming model against it and replaces it
     * only at the end. Queued closures that call createMarkerOptions or createPolygonOptions
     * therefore read the new model when they run.
     */
    var viewModel = viewModel

    /**
     * Fixed from the construction model and set as the tag on the marker and on the ground
     * overlay.
     */
    val id: String = viewModel.id

    /**
     * Options derived from the geometry. The ADD_POLYGON update turns them into the Polygon
     * objects held in polygons.
     */
    private val polygonOptions: MutableList<PolygonOptions> = ArrayList()
    internal val polygons: MutableList<Polygon> = ArrayList()

    /**
     * Starts at Int.MAX_VALUE, so the first updateViewModel with a polygon normally sees a floor
     * change and queues ADD_POLYGON.
     */
    private var floorIndex = Int.MAX_VALUE

    /**
     * ICON_LABEL draws the icon with the label to its right, and ICON draws the image alone. LABEL
     * centers the label on the anchor. LABEL_ONLY draws the label without the icon but shifted
     * right as if the icon were there. INVISIBLE draws nothing.
     */
    enum class MarkerState {
        ICON_LABEL,
        ICON,
        LABEL,
        LABEL_ONLY,
        INVISIBLE
    }

    /**
     * Changed inside the class by setMarkerState, and directly by createIconBitmap when it falls
     * back to another state.
     */
    internal var markerState: MarkerState = MarkerState.INVISIBLE
        private set

    // points to the 'zero point' of the label relative to the icon
    internal var labelAnchor: Pair<Float, Float> = Pair(0.5f, 0.5f)

    val marker
        get() = googleMarker.safeAccess()

    /**
     * Pending map changes, each keyed by kind. doUpdate runs and then clears them. Closures that
     * use their model argument read the model current at run time, not at queue time.
     */
    val updates: MutableMap<Updates, (viewModel: MPViewModel, map: GoogleMap) -> Unit> = EnumMap(Updates::class.java)

    /**
     * A single animator shared by every anchor move. animatePosition replaces its listener, so
     * only one move drives the marker at a time.
     */
    private val positionAnimator = ValueAnimator()

    /**
     * The state is picked before the options are built, because createIconBitmap reads markerState
     * and sets labelAnchor, which the marker options then use. setMarkerState still falls back
     * when the label is non-null but blank. With no icon opacity and no label, the state stays at
     * the INVISIBLE default.
     */
    init {
        if (viewModel.propertyData.iconOpacity > 0.0 && viewModel.propertyData.label != null) {
            setMarkerState(MarkerState.ICON_LABEL)
        } else if (viewModel.propertyData.iconOpacity > 0.0) {
            setMarkerState(MarkerState.ICON)
        } else if (viewModel.propertyData.label != null) {
            setMarkerState(MarkerState.LABEL)
        }

        if (viewModel.propertyData.hasMarker()) {
            createMarkerOptions()
        }

        if (viewModel.propertyData.hasPolygon()) {
            createPolygonOptions()
        }

        if (viewModel.propertyData.has2DModel()) {
            createModel2DOverlay()
        }

        // Computes iconSize, labelSize and markerSize from the construction model.
        updateSizes(viewModel)
    }

    /**
     * Example: a 48x48 icon and a 120x30 label give a 168x48 marker. markerSize keeps the icon
     * width even in the label-only states.
     */
    private fun updateSizes(model: MPViewModel) {
        iconSize = if (model.image != null && model.propertyData.iconOpacity != 0.0) {
            RectF(0f, 0f, model.image?.width?.toFloat() ?: 0f, model.image?.height?.toFloat() ?: 0f)
        } else RectF()

        if (!::labelSize.isInitialized) {
            labelSize = calcLabelRect(model)
        }

        // the width of the marker is either stationary (iconWidth) or dependent on label width (left anchor point)
        // the height of the marker is ONLY stationary
        val width = plusCoerceValue(iconSize.right, labelSize.right)
        val height = maxOrZero(iconSize.bottom, labelSize.bottom)

        markerSize = RectF(0f, 0f, width, height)
    }

    /**
     * Leaves the options null when the model has no 2D image bitmap. The z-index is delta.rem(min)
     * + min, which lies in [min, 2·min) for a non-negative delta; an area above the range's upper
     * bound gives a value in (0, min]. The image is placed at the anchor with the model's width
     * and height in meters and its bearing.
     */
    private fun createModel2DOverlay() {
        groundOverlayOptions = viewModel.model2DImage?.let { bitmap ->
            val max = MPConstants.ZINDEX_RANGE_FOR_2D_MODELS.upper
            val min = MPConstants.ZINDEX_RANGE_FOR_2D_MODELS.lower

            val delta = max - viewModel.getGeometry().area
            val zIndex = round(delta.rem(min) + min)

            GroundOverlayOptions()
                .bearing(viewModel.propertyData.model2DBearing.toFloat())
                .position(
                    LatLng(viewModel.anchor.lat, viewModel.anchor.lng),
                    viewModel.propertyData.model2DWidthMeters.toFloat(),
                    viewModel.propertyData.model2DHeightMeters.toFloat(),
                )
                .zIndex(zIndex)
                .clickable(true)
                .image(BitmapDescriptorFactory.fromBitmap(bitmap))
        }
    }

    /**
     * The z-index follows the same rem formula as the 2D overlay, without taking the absolute
     * value of delta.
     */
    private fun createMarkerOptions() {
        val max = MPConstants.ZINDEX_RANGE_FOR_LOCATION_MARKERS.upper
        val min = MPConstants.ZINDEX_RANGE_FOR_LOCATION_MARKERS.lower

        val delta = max - viewModel.getGeometry().area
        val zIndex = round(delta.rem(min) + min)

        // The marker starts hidden, and visibility later comes from queued ICON_VISIBILITY
        // updates. icon() is evaluated before anchor() in this chain, so createIconBitmap has
        // already set labelAnchor when it is read.
        markerOptions = MarkerOptions()
            .visible(false)
            .icon(createIconBitmap()?.let { BitmapDescriptorFactory.fromBitmap(it) })
            .position(viewModel.anchor.latLng.toLatLng())
            .zIndex(zIndex)
            .title(viewModel.propertyData.label)
            .anchor(labelAnchor.first, labelAnchor.second)
            .infoWindowAnchor(labelAnchor.first, 0f)
    }

    /**
     * Rebuilds polygonOptions from the current geometry. A plain polygon gives one option and a
     * multi-polygon gives one per part; other geometries give none. In every path the first ring
     * of gmsPath is the outer boundary and the rest are holes.
     */
    private fun createPolygonOptions() {
        polygonOptions.clear()

        if (viewModel.getGeometry() is MPPolygonGeometry) {
            val gmsPath = (viewModel.getGeometry() as MPPolygonGeometry).gmsPath
            // An empty path leaves no polygon options.
            if (gmsPath.isEmpty()) return

            val max = MPConstants.ZINDEX_RANGE_FOR_POLYGON_OVERLAYS.upper
            val min = MPConstants.ZINDEX_RANGE_FOR_POLYGON_OVERLAYS.lower
            // The absolute value keeps the z-index inside [min, 2·min) even when the area exceeds
            // the range's upper bound.
            val delta = (max - viewModel.getGeometry().area).absoluteValue
            val zIndex = round(delta.rem(min) + min)

            val outerArea = gmsPath[0].toLatLngList()
            val polygonOption = PolygonOptions()
                .visible(viewModel.propertyData.isPolygonVisible())
                .addAll(outerArea)
                .fillColor(getColorInt(viewModel.propertyData.fillColor, viewModel.propertyData.fillOpacity.toFloat()))
                .strokeColor(getColorInt(viewModel.propertyData.strokeColor, viewModel.propertyData.strokeOpacity.toFloat()))
                .strokeWidth(viewModel.propertyData.strokeWidth.toFloat())
                .zIndex(zIndex)
                .clickable(false)

            gmsPath.drop(1).forEach {
                polygonOption.addHole(it.toLatLngList())
            }
            polygonOptions.add(polygonOption)
        }

        if (viewModel.getGeometry() is MPMultiPolygonGeometry) {
            for (polygonGeometry in (viewModel.getGeometry() as MPMultiPolygonGeometry).toMPPolygonGeometries()) {
                val gmsPath = polygonGeometry.gmsPath
                // An empty part is skipped; the later parts of the multi-polygon are still added.
                if (gmsPath.isEmpty()) continue

                val max = MPConstants.ZINDEX_RANGE_FOR_POLYGON_OVERLAYS.upper
                val min = MPConstants.ZINDEX_RANGE_FOR_POLYGON_OVERLAYS.lower

                // A "floor" location type gets the fixed z-index shown; other types use the rem
                // formula.
                val zIndex = if (viewModel.propertyData.locationType == "floor") {
                    18000f
                } else {
                    val delta = (max - viewModel.getGeometry().area).absoluteValue
                    round(delta.rem(min) + min)
                }

                // A null fill color skips every part, since the check does not depend on the part.
                viewModel.propertyData.fillColor ?: continue

                val outerArea = gmsPath[0].toLatLngList()
                val polygonOption = PolygonOptions()
                    .visible(viewModel.propertyData.isPolygonVisible())
                    .addAll(outerArea)
                    .fillColor(getColorInt(viewModel.propertyData.fillColor, viewModel.propertyData.fillOpacity.toFloat()))
                    .strokeColor(getColorInt(viewModel.propertyData.strokeColor, viewModel.propertyData.strokeOpacity.toFloat()))
                    .strokeWidth(viewModel.propertyData.strokeWidth.toFloat())
                    .zIndex(zIndex)
                    .clickable(false)

                gmsPath.drop(1).forEach {
                    polygonOption.addHole(it.toLatLngList())
                }
                polygonOptions.add(polygonOption)
            }
        }
    }

    /**
     * A marker is added only when the options carry an icon, which needs a model image and a
     * visible state. The options are dropped either way, so a second call adds nothing. Polygons
     * are not added here.
     */
    fun addMarker(map: GoogleMap) {
        if (markerOptions?.icon != null) {
            googleMarker = markerOptions?.let { map.addMarker(it) }
            googleMarker?.tag = id
        }
        markerOptions = null

        groundOverlay = groundOverlayOptions?.let { map.addGroundOverlay(it) }
        groundOverlay?.tag = id
        groundOverlayOptions = null
    }

    /**
     * Measures the label by actually drawing it without an icon. formattedLabel takes precedence
     * over label, and a blank result gives an empty rect.
     */
    fun calcLabelRect(viewModel: MPViewModel): RectF {
        val formattedLabel = viewModel.propertyData.formattedLabel ?: viewModel.propertyData.label ?: ""

        if (formattedLabel.isBlank())
            return RectF()

        val textBitmap = drawLabel(
            formattedLabel,
            null,
            viewModel.isShowLabelHalo,
            viewModel.propertyData.labelTextSize,
            viewModel.propertyData.labelTextColor,
            viewModel.propertyData.labelOpacity,
            viewModel.labelTypeface
        )
        return RectF(0f, 0f, textBitmap.width.toFloat(), textBitmap.height.toFloat())
    }

    fun changeMarkerVisibility(show: Boolean) {
        googleMarker.safeApply { isVisible = show }
    }

    /**
     * The tag is cleared before removal. All map objects and the polygon options are released at
     * once, without going through updates.
     */
    fun destroy() {
        googleMarker?.tag = null
        googleMarker?.remove()
        googleMarker = null
        polygons.forEach { it.remove() }
        polygons.clear()
        polygonOptions.clear()
        groundOverlay?.remove()
        groundOverlay = null
    }

    /**
     * Runs the closures in Updates order, then clears them. Closures that launch coroutines may
     * finish after this returns.
     */
    fun doUpdate(map: GoogleMap) {
        if (updates.isEmpty())
            return

        updates.values.forEach { update ->
            update.invoke(viewModel, map)
        }
        updates.clear()
    }

    /**
     * Hides everything at once. setMarkerState also queues a hide, so a later doUpdate hides the
     * marker again. The overlay is made non-clickable as well.
     */
    fun hide() {
        setMarkerState(MarkerState.INVISIBLE)
        googleMarker.safeApply { isVisible = false }
        polygons.forEach { polygon ->
            polygon.isVisible = false
        }
        groundOverlay?.isVisible = false
        groundOverlay?.isClickable = false
    }

    /**
     * LABEL_ONLY needs a non-blank label, otherwise the state becomes INVISIBLE. The queued redraw
     * does not change visibility.
     */
    fun hideIcon() {
        setMarkerState(MarkerState.LABEL_ONLY)
        updates[Updates.UPDATE_ICON] = { _, _ ->
            updateIcon(isLabelReset = false)
        }
    }

    /**
     * setMarkerState already queues this same closure under ICON_VISIBILITY; the assignment here
     * replaces it with an identical one.
     */
    fun hideMarker() {
        setMarkerState( MarkerState.INVISIBLE )
        updates[Updates.ICON_VISIBILITY] = { _, _ ->
            changeMarkerVisibility(false)
        }
    }

    /**
     * Returns the icon's screen rect centered on pos for ICON_LABEL and ICON, and null for the
     * other states or a null pos. Example: a 48x48 icon at (100,200) gives (76,176,124,224).
     */
    fun iconMarkerToRectF(pos: Point?): RectF? {
        if (pos == null)
            return null

        return when(markerState) {
                MarkerState.ICON_LABEL, // icon + label, anchor is icon
                MarkerState.ICON -> { // just icon
                    RectF(iconSize).apply { offset((-iconSize.width() * 0.5f), -iconSize.height() * 0.5f) }
                }
                else -> null
            }?.apply { offset(pos.x.toFloat(), pos.y.toFloat()) }
    }

    val isMarkerClickable get() = viewModel.propertyData.isMarkerClickable()

    val isSelectable get() = viewModel.propertyData.isSelectable()

    fun isVisible() = markerState != MarkerState.INVISIBLE

    /**
     * For ICON_LABEL and LABEL_ONLY, the label starts one icon width right of pos; for LABEL, it
     * is centered. Either way it is centered vertically. Example: a 120x30 label with a 48 px icon
     * at (100,200) gives (148,185,268,215). Other states return null.
     */
    fun labelMarkerToRect(pos: Point?): RectF? {
        if (pos == null)
            return null

        return when(markerState) {
                MarkerState.ICON_LABEL, // icon + label, anchor is icon
                MarkerState.LABEL_ONLY-> { // just label, anchor is left side of the label
                    RectF(labelSize).apply { offset( iconSize.width(), -labelSize.height() * 0.5f) }
                }
                MarkerState.LABEL -> { // just label, anchor is center of the label
                    RectF(labelSize).apply { offset( (-labelSize.width() * 0.5f), -labelSize.height() * 0.5f) }
                }
                else -> null
            }?.apply { offset(pos.x.toFloat(), pos.y.toFloat()) }
    }

    /**
     * Builds the R-tree rectangle of the whole marker around pos. For ICON_LABEL, the x shift is
     * markerWidth × calculateMarkerAnchor, which equals half the icon width. Example: a 168x48
     * marker with a 48 px icon at (100,200) gives (76,176,244,224). INVISIBLE gives a zero-size
     * rect at pos.
     */
    @Throws(IllegalStateException::class)
    fun markerToRectangle(pos: Point): Rectangle {
        // We need to make sure the marker sizes are updated if we make a measurement to figure out the rect
        // this is because its quite possible that the marker sizes haven't been calculated yet
        if (markerSize.width() == 0f || markerSize.height() == 0f) {
            // Sizes that are still zero are recomputed before measuring. A marker with neither
            // icon nor label stays zero-sized.
            updateSizes(viewModel)
        }

        val rect = when (markerState) {
            MarkerState.INVISIBLE -> RectF(0f, 0f, 0f, 0f)
            MarkerState.ICON_LABEL -> { // icon + label, anchor is icon (center)
                RectF(markerSize)
                    .apply { offset(markerSize.width().times(-calculateMarkerAnchor(markerSize.width().toInt(), iconSize.width().toInt(), 0.5f)), -markerSize.height() * 0.5f) }
            }
            MarkerState.ICON -> { // just icon, anchor is icon's center
                RectF(iconSize).apply { offset((-iconSize.width() * 0.5f), -iconSize.height() * 0.5f) }
            }
            MarkerState.LABEL -> { // just label, anchor is center of the label
                RectF(labelSize).apply { offset( (-labelSize.width() * 0.5f), -labelSize.height() * 0.5f) }
            }
            MarkerState.LABEL_ONLY-> { // just label, anchor is left side of the label
                RectF(labelSize).apply { offset( iconSize.width(), -labelSize.height() * 0.5f) }
            }
        }.apply { offset(pos.x.toFloat(), pos.y.toFloat()) }

        // Any NaN side or inverted bounds is logged and then raised as an IllegalStateException,
        // instead of being turned into a Rectangle.
        if (!(
                    rect.left <= rect.right &&
                            !rect.left.isNaN() &&
                            !rect.right.isNaN() &&
                            !rect.top.isNaN() &&
                            !rect.bottom.isNaN() &&
                            rect.top <= rect.bottom
                    )
        ) {
            if (rect.left.isNaN()) {
                MPDebugLog.LogE(TAG, "Rect left is ${rect.left}, which is not permitted")
            } else if (rect.right.isNaN()) {
                MPDebugLog.LogE(TAG, "Rect left is ${rect.left}, which is not permitted")
            } else if (rect.top.isNaN()) {
                MPDebugLog.LogE(TAG, "Rect left is ${rect.left}, which is not permitted")
            } else if (rect.bottom.isNaN()) {
                MPDebugLog.LogE(TAG, "Rect left is ${rect.left}, which is not permitted")
            } else if (rect.left > rect.right) {
                MPDebugLog.LogE(TAG, "Rect left (${rect.left}) is larger than right (${rect.right}), which is not permitted")
            } else if (rect.top > rect.bottom) {
                MPDebugLog.LogE(TAG, "Rect top (${rect.top}) is larger than bottom (${rect.bottom}), which is not permitted")
            }
            throw IllegalStateException("Marker is not in a valid state: $markerState, rect: ${rect.toShortString()}")
        }
        return Geometries.rectangle(rect.left, rect.top, rect.right, rect.bottom)
    }

    /**
     * Queued only when the model has a 2D image id. Visibility follows the model, and the overlay
     * is clickable only when it is both visible and selectable.
     */
    fun resetGroundOverlay() {
        if (viewModel.propertyData.model2DImageId != null) {
            updates[Updates.OVERLAY_VISIBILITY] = { _, _ ->
                groundOverlay?.isVisible = viewModel.propertyData.isModel2DVisibility
                groundOverlay?.isClickable =
                    viewModel.propertyData.isModel2DVisibility && viewModel.propertyData.isSelectable
            }
        }
    }

    /**
     * re-creates a label icon which has been hidden
     */
    fun resetLabel() {
        // INVISIBLE with a non-blank label becomes LABEL when the icon opacity is 0, and
        // ICON_LABEL otherwise. ICON with a non-blank label becomes ICON_LABEL. Other states stay
        // as they are. The queued redraw then shows the marker only if a bitmap results.
        val oldMarkerState = markerState
        val label = viewModel.propertyData.label

        if (oldMarkerState == MarkerState.INVISIBLE && !label.isNullOrBlank()) {
            // Change from invisible state to label (only) state
            if (viewModel.propertyData.iconOpacity == 0.0) {
                setMarkerState(MarkerState.LABEL)
            }
            // Change from invisible state to icon and label state
            else {
                setMarkerState(MarkerState.ICON_LABEL)
            }
        } else if (markerState == MarkerState.ICON && !label.isNullOrBlank()) {
            // Change from "icon" state to "icon with label" state
            setMarkerState(MarkerState.ICON_LABEL)
        }

        updateSizes(viewModel)
        updates[Updates.UPDATE_ICON] = { _, _ ->
            updateIcon(isLabelReset = true)
        }
    }

    fun resetMarker() {
        // The order is ICON_LABEL, LABEL, ICON, INVISIBLE, tested on non-blank labels. Unlike
        // init, a blank label counts as no label. Each branch queues only visibility, not a
        // redraw.
        if ((viewModel.propertyData.iconOpacity > 0.0) && !viewModel.propertyData.label.isNullOrBlank() ) {
            setMarkerState(MarkerState.ICON_LABEL)
            updates[Updates.ICON_VISIBILITY] = { _, _ ->
                changeMarkerVisibility(true)
            }
        } else if (!viewModel.propertyData.label.isNullOrBlank() ) {
            setMarkerState(MarkerState.LABEL)
            updates[Updates.ICON_VISIBILITY] = { _, _ ->
                changeMarkerVisibility(true)
            }
        } else if (viewModel.propertyData.iconOpacity > 0.0) {
            setMarkerState(MarkerState.ICON)
            updates[Updates.ICON_VISIBILITY] = { _, _ ->
                changeMarkerVisibility(true)
            }
        } else {
            setMarkerState(MarkerState.INVISIBLE)
            updates[Updates.ICON_VISIBILITY] = { _, _ ->
                changeMarkerVisibility(false)
            }
        }
    }

    /**
     * The queued closure reads polygon visibility from the model when it runs.
     */
    fun resetPolygon() {
        if (viewModel.propertyData.hasPolygon()) {
            updates[Updates.AREA_VISIBILITY] = { _, _ ->
                polygons.forEach { polygon ->
                    polygon.isVisible = viewModel.propertyData.isPolygonVisible()
                }
            }
        }
    }

    /**
     * Shows/hides the label of the location
     */
    fun showLabel(show: Boolean) {
        // Showing moves INVISIBLE to LABEL, not to ICON_LABEL as resetLabel does, and moves ICON
        // to ICON_LABEL, both only with a non-blank label. Hiding moves LABEL or LABEL_ONLY to
        // INVISIBLE and ICON_LABEL to ICON. Other states are left alone.
        when (show) {
            true -> {
                val oldMarkerState = markerState
                val label = viewModel.propertyData.label

                if (oldMarkerState == MarkerState.INVISIBLE && !label.isNullOrBlank()) {
                    setMarkerState(newState = MarkerState.LABEL)
                } else if (markerState == MarkerState.ICON && !label.isNullOrBlank()) {
                    setMarkerState(newState = MarkerState.ICON_LABEL)
                }
            }
            else -> {
                when (markerState) {
                    MarkerState.LABEL,
                    MarkerState.LABEL_ONLY -> {
                        setMarkerState(newState = MarkerState.INVISIBLE)
                    }

                    MarkerState.ICON_LABEL -> {
                        setMarkerState(newState = MarkerState.ICON)
                    }
                    else -> { }
                }
            }
        }

        // Drawn on the calling thread. createIconBitmap may itself change markerState and
        // labelAnchor, and it returns null when the model has no image.
        labelBitmap = createIconBitmap()
        updateSizes(viewModel)
        updates[Updates.UPDATE_ICON] = { _, _ ->
            updateIcon(isLabelReset = true)
        }
    }

    /**
     * Compares the new view model with the current one and queues the needed map updates
     */
    fun updateViewModel(viewModel: MPViewModel) {

        // A marker is queued only when none exists yet. The options are built when the closure
        // runs, from the model current at that time.
        if (viewModel.propertyData.hasMarker() && googleMarker == null) {
            // Like the polygons below, the options are created inside the closure, from the new model.
            updates[Updates.ADD_MARKER] = { _, map ->
                createMarkerOptions()
                googleMarker = markerOptions?.let { map.addMarker(it) }
                googleMarker?.tag = id
            }
        }

        // Polygons are rebuilt when the floor or the geometry differs. The old ones are removed in
        // a main-dispatcher coroutine and the options are cleared now. Each new polygon is added
        // in its own coroutine, so polygons fills after doUpdate returns. floorIndex is updated at
        // once.
        if (viewModel.propertyData.hasPolygon() && (viewModel.anchor.floorIndex != floorIndex || viewModel.getGeometry() != this.viewModel.getGeometry())) {
            CoroutineScope(mainDispatcher).launch {
                polygons.forEach { it.remove() }
                polygons.clear()
            }
            polygonOptions.clear()

            updates[Updates.ADD_POLYGON] = { _, map ->
                createPolygonOptions()

                polygonOptions.forEach {
                    CoroutineScope(mainDispatcher).launch {
                        polygons.add(map.addPolygon(it))
                    }
                }
            }
            floorIndex = viewModel.anchor.floorIndex
        }

        // The overlay is replaced only when the image id changes to a different non-null value.
        // Both removing the old overlay and adding the new one run on mainDispatcher.
        if (viewModel.propertyData.model2DImageId != null
            && viewModel.propertyData.model2DImageId != this.viewModel.propertyData.model2DImageId
        ) {
            CoroutineScope(mainDispatcher).launch {
                groundOverlay?.remove()
            }
            updates[Updates.ADD_GROUNDOVERLAY] = { _, map ->
                createModel2DOverlay()

                val options = groundOverlayOptions
                if (options != null) {
                    CoroutineScope(mainDispatcher).launch {
                        groundOverlay = map.addGroundOverlay(options)
                        groundOverlay?.tag = id
                    }
                }
            }
        }

        // Here clickability follows visibility alone, while resetGroundOverlay also requires the
        // model to be selectable.
        if (viewModel.propertyData.isModel2DVisibility != this.viewModel.propertyData.isModel2DVisibility) {
            if (viewModel.propertyData.isModel2DVisibility) {
                updates[Updates.OVERLAY_VISIBILITY] = { _, _ ->
                    groundOverlay?.isVisible = true
                    groundOverlay?.isClickable = true
                }
            } else {
                updates[Updates.OVERLAY_VISIBILITY] = { _, _ ->
                    groundOverlay?.isVisible = false
                    groundOverlay?.isClickable = false
                }
            }
        }

        // A change in icon id, icon opacity or either label queues a redraw. labelSize is
        // recomputed only on a label change, because updateSizes keeps an existing labelSize.
        val sameIcon = viewModel.iconId == this.viewModel.iconId
        if (
            !sameIcon ||
            (viewModel.propertyData.iconOpacity != this.viewModel.propertyData.iconOpacity) ||
            (viewModel.propertyData.label != this.viewModel.propertyData.label || viewModel.propertyData.formattedLabel != this.viewModel.propertyData.formattedLabel)
        ) {

            if (viewModel.propertyData.label != this.viewModel.propertyData.label || viewModel.propertyData.formattedLabel != this.viewModel.propertyData.formattedLabel ) {
                labelSize = calcLabelRect(viewModel)
            }

            updateSizes(viewModel)
            updates[Updates.UPDATE_ICON] = { _, _ ->
                updateIcon(isLabelReset = false)
            }
        }

        // A selected model always queues show. Otherwise a visibility change queues show or hide.
        if (viewModel.propertyData.isVisible() != this.viewModel.propertyData.isVisible() || viewModel.isSelected) {
            if (!viewModel.propertyData.isVisible() && !viewModel.isSelected) {
                updates[Updates.ICON_VISIBILITY] = { _, _ ->
                    changeMarkerVisibility(false)
                }
            } else {
                updates[Updates.ICON_VISIBILITY] = { _, _ ->
                    changeMarkerVisibility(true)
                }
            }
        }

        // oldAnchor is captured now, because this.viewModel is replaced before the closure runs. A
        // floor change jumps the marker. An animation already in progress restarts from the
        // marker's current position. Any other move animates from the old anchor.
        if (viewModel.anchor != this.viewModel.anchor) {
            val oldAnchor = this.viewModel.anchor
            updates[Updates.MARKER_ANCHOR] = { model, _ ->
                val anchor = model.anchor
                val currentPosition: MPPoint? = when {
                    positionAnimator.isRunning -> {
                        // Listeners are removed first because end() jumps to the final value and
                        // notifies update listeners, which would snap the marker to the cancelled
                        // move's target.
                        positionAnimator.removeAllUpdateListeners()
                        positionAnimator.cancel()
                        positionAnimator.end()
                        googleMarker.safeAccess()?.position?.let { MPPoint(it.latitude, it.longitude) }
                    }
                    else -> null
                }

                when {
                    anchor.floorIndex != oldAnchor.floorIndex -> {
                        googleMarker.safeApply { position = anchor.latLng.toLatLng() }
                    }
                    currentPosition != null -> {
                        currentPosition.latLng?.toLatLng()?.let { animatePosition(anchor.latLng.toLatLng(), it) }
                    }
                    else -> {
                        animatePosition(anchor.latLng.toLatLng(), oldAnchor.latLng.toLatLng())
                    }
                }
            }
        }

        if (viewModel.propertyData.isPolygonVisible() != this.viewModel.propertyData.isPolygonVisible()) {
            if (viewModel.propertyData.isPolygonVisible()) {
                updates[Updates.AREA_VISIBILITY] = { _, _ ->
                    polygons.forEach { it.isVisible = true }
                }
            } else {
                updates[Updates.AREA_VISIBILITY] = { _, _ ->
                    polygons.forEach { it.isVisible = false }
                }
            }
        }

        // Fill color and fill opacity share AREA_FILL_COLOR, so either change queues the same
        // closure, which reads both values when it runs.
        if (viewModel.propertyData.fillColor != this.viewModel.propertyData.fillColor) {
            updates[Updates.AREA_FILL_COLOR] = { model, _ ->
                polygons.forEach {
                    it.fillColor = getColorInt(model.propertyData.fillColor, model.propertyData.fillOpacity.toFloat())
                }
            }
        }

        if (viewModel.propertyData.fillOpacity != this.viewModel.propertyData.fillOpacity) {
            updates[Updates.AREA_FILL_COLOR] = { model, _ ->
                polygons.forEach {
                    it.fillColor = getColorInt(model.propertyData.fillColor, model.propertyData.fillOpacity.toFloat())
                }
            }
        }

        // Stroke color and stroke opacity share AREA_STROKE_COLOR in the same way.
        if (viewModel.propertyData.strokeColor != this.viewModel.propertyData.strokeColor) {
            updates[Updates.AREA_STROKE_COLOR] = { model, _ ->
                polygons.forEach {
                    it.strokeColor = getColorInt(model.propertyData.strokeColor, model.propertyData.strokeOpacity.toFloat())
                }
            }
        }

        if (viewModel.propertyData.strokeOpacity != this.viewModel.propertyData.strokeOpacity) {
            updates[Updates.AREA_STROKE_COLOR] = { model, _ ->
                polygons.forEach {
                    it.strokeColor = getColorInt(model.propertyData.strokeColor, model.propertyData.strokeOpacity.toFloat())
                }
            }
        }

        if (viewModel.propertyData.strokeWidth != this.viewModel.propertyData.strokeWidth) {
            updates[Updates.AREA_STROKE_WIDTH] = { model, _ ->
                polygons.forEach {
                    it.strokeWidth = model.propertyData.strokeWidth.toFloat()
                }
            }
        }

        // The model is replaced last so that every comparison above sees the old values.
        // ICON_LABEL then falls back through setMarkerState. A fall to INVISIBLE queues a hide
        // under ICON_VISIBILITY, which replaces any show queued above.
        this.viewModel = viewModel
        setMarkerState(MarkerState.ICON_LABEL)
    }

    /**
     * Returns null whenever the model has no image, even in the label states. ICON_LABEL and the
     * label states prefer formattedLabel over label. With neither label, ICON_LABEL falls to ICON
     * and the label states fall to INVISIBLE; these changes set markerState directly, so no
     * visibility update is queued.
     */
    internal fun createIconBitmap(): Bitmap? {
        val fetchedBitmap = viewModel.image ?: return null
        return when (markerState) {
            MarkerState.ICON_LABEL -> {
                val label = when {
                    viewModel.propertyData.formattedLabel != null -> {
                        viewModel.propertyData.formattedLabel
                    }
                    viewModel.propertyData.label != null -> {
                        viewModel.propertyData.label
                    }
                    else -> {
                        markerState = MarkerState.ICON
                        return createIconBitmap() // redo logic now that the label is null
                    }
                } ?: return fallbackToIcon(this)

                val bitmap = drawLabel(
                    label,
                    fetchedBitmap,
                    viewModel.isShowLabelHalo,
                    viewModel.propertyData.labelTextSize,
                    viewModel.propertyData.labelTextColor,
                    viewModel.propertyData.labelOpacity,
                    viewModel.labelTypeface
                )

                // This pins the marker to the icon's center. Example: a 163 px bitmap with a 48 px
                // icon gives an x anchor of 24/163 ≈ 0.147.
                labelAnchor = Pair(calculateMarkerAnchor(bitmap.width, fetchedBitmap.width, 0.5f), 0.5f)
                bitmap
            }
            MarkerState.ICON -> {
                labelAnchor = Pair(0.5f, 0.5f)
                fetchedBitmap
            }
            MarkerState.LABEL,
            MarkerState.LABEL_ONLY -> {

                val label = when {
                    viewModel.propertyData.formattedLabel != null -> {
                        viewModel.propertyData.formattedLabel
                    }
                    viewModel.propertyData.label != null -> {
                        viewModel.propertyData.label
                    }
                    else -> {
                        markerState = MarkerState.INVISIBLE
                        return createIconBitmap() // redo logic now that the label is null
                    }
                } ?: return fallbackToIcon(this)

                val bitmap = drawLabel(
                    label,
                    null,
                    viewModel.isShowLabelHalo,
                    viewModel.propertyData.labelTextSize,
                    viewModel.propertyData.labelTextColor,
                    viewModel.propertyData.labelOpacity,
                    viewModel.labelTypeface
                )

                val xAnchor = when (markerState) {
                    // A negative x anchor puts the anchor point half an icon width left of the
                    // bitmap. Example: a 48 px icon and a 115 px label give −24/115 ≈ −0.209, so
                    // the label starts 24 px right of the position.
                    MarkerState.LABEL_ONLY -> -calculateMarkerAnchor(bitmap.width, fetchedBitmap.width, 0.5f)
                    else -> 0.5f
                }
                labelAnchor = Pair(xAnchor, 0.5f)
                bitmap
            }
            MarkerState.INVISIBLE -> null
        }
    }

    // fetch correct bitmap based on state
    private fun fallbackToIcon(state: ViewState): Bitmap? {
        // Switches to ICON and redraws. Since the caller has already checked the image, this
        // returns the plain image.
        state.markerState = MarkerState.ICON
        return state.createIconBitmap()
    }

    // Recreates the marker bitmap off the main thread and applies it to the marker
    private fun updateIcon(isLabelReset: Boolean) {
        // createIconBitmap sets labelAnchor, so the anchor is read only after the bitmap exists. A
        // null bitmap leaves the previous icon. Visibility changes only on a label reset, where
        // the marker is shown exactly when a bitmap was made.
        CoroutineScope(ioDispatcher).launch {
            val bitmap = createIconBitmap()
            withContext(mainDispatcher) {
                googleMarker.safeApply {
                    if (bitmap != null) {
                        setIcon(BitmapDescriptorFactory.fromBitmap(bitmap))
                        setAnchor(labelAnchor.first, labelAnchor.second)
                    }
                    if (isLabelReset) isVisible = bitmap != null
                }
            }
        }
    }

    /**
     * Moves from start to end over one second with the fraction going from 0 to 1. Each call
     * replaces the update listener of the move before.
     */
    private fun animatePosition(endLatLng: LatLng, startLatLng: LatLng) {
        // The old listener is removed before the new one is added. The fraction runs from 0 to 1
        // over 1000 ms.
        positionAnimator.removeAllUpdateListeners()
        positionAnimator.addUpdateListener { animator ->
            onAnimationUpdate(
                startLatLng,
                endLatLng,
                this,
                animator
            )
        }
        positionAnimator.setFloatValues(0f, 1f)
        positionAnimator.duration = 1000L
        positionAnimator.start()
    }

    /**
     * Uses the interpolated fraction and places the marker at MPFastSphericalUtils.interpolate
     * between start and end at that fraction.
     */
    private fun onAnimationUpdate(startLatLng: LatLng, endLatLng: LatLng, state: ViewState, animator: ValueAnimator) {
        val fraction = animator.animatedFraction
        val interpolatedPos = MPFastSphericalUtils.interpolate(startLatLng.toMPLatLng(), endLatLng.toMPLatLng(), fraction.toDouble())
        state.googleMarker.safeApply { position = interpolatedPos.toLatLng() }
    }

    // Sets the marker state, falling back to a state that the icon opacity and label allow
    private fun setMarkerState(newState: MarkerState) {
        // Requested states fall back when the icon opacity or label cannot support them. Example:
        // an opacity of 0 with label "A" turns ICON_LABEL into LABEL, and a blank label makes it
        // INVISIBLE. Only INVISIBLE queues a visibility change; showing the marker needs a
        // separately queued show.
        when(newState) {
            MarkerState.ICON_LABEL -> {
                val currentLabel = viewModel.propertyData.label

                if ( (viewModel.propertyData.iconOpacity > 0.0) && !currentLabel.isNullOrBlank()) {
                    markerState = MarkerState.ICON_LABEL
                } else if (viewModel.propertyData.iconOpacity > 0.0) {
                    setMarkerState(MarkerState.ICON)
                } else {
                    setMarkerState(MarkerState.LABEL)
                }
            }
            MarkerState.ICON -> {
                if (viewModel.propertyData.iconOpacity > 0.0) {
                    markerState = MarkerState.ICON
                } else
                    setMarkerState(MarkerState.INVISIBLE)
            }
            MarkerState.LABEL -> {
                val currentLabel = viewModel.propertyData.label
                if (!currentLabel.isNullOrBlank()) markerState = MarkerState.LABEL
                else setMarkerState(MarkerState.INVISIBLE)
            }
            MarkerState.LABEL_ONLY -> {
                val currentLabel = viewModel.propertyData.label
                if (!currentLabel.isNullOrBlank()) markerState = MarkerState.LABEL_ONLY
                else setMarkerState(MarkerState.INVISIBLE)
            }
            MarkerState.INVISIBLE -> {
                markerState = MarkerState.INVISIBLE
                updates[Updates.ICON_VISIBILITY] = { _, _ ->
                    changeMarkerVisibility(false)
                }
            }
        }
    }
}
