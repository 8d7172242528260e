// Stand-in for ArcGIS Runtime's MapView: an android View holding a map, its current extent (Web
// Mercator) and view size; maps screen pixels to map points, hit-tests graphics, and asks the
// map's tiled layers for the tiles of the extent on a background thread and draws them.
package com.esri.arcgisruntime.mapping.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import com.esri.arcgisruntime.concurrent.DoneFuture
import com.esri.arcgisruntime.concurrent.ListenableFuture
import com.esri.arcgisruntime.data.TileKey
import com.esri.arcgisruntime.geometry.Envelope
import com.esri.arcgisruntime.geometry.Geometry
import com.esri.arcgisruntime.geometry.GeometryEngine
import com.esri.arcgisruntime.geometry.Multipart
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.SpatialReferences
import com.esri.arcgisruntime.layers.ImageTiledLayer
import com.esri.arcgisruntime.mapping.ArcGISMap
import com.esri.arcgisruntime.mapping.Viewpoint
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.math.hypot
import kotlin.math.max

fun interface MapScaleChangedListener {
    fun mapScaleChanged()
}

fun interface MapRotationChangedListener {
    fun mapRotationChanged()
}

enum class WrapAroundMode { DISABLED }

class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private companion object {
        const val WORLD = 20037508.342789244
        const val METRES_PER_INCH = 0.0254
        val tileExecutor = Executors.newSingleThreadExecutor { Thread(it, "MapView-tiles").apply { isDaemon = true } }
    }

    /**
     * The view always works in Web Mercator; the SDK's MapView takes its spatial reference from
     * the map.
     */
    private val webMercator = SpatialReferences.webMercator

    // The extent is centre + resolution (map units per pixel) + view size; pendingExtent waits
    // for the view's first size.
    private var centerX = 0.0
    private var centerY = 0.0
    private var resolution = 0.0
    private var pendingExtent: Envelope? = Envelope(-WORLD, -WORLD, WORLD, WORLD, webMercator)
    private var lastScale = Double.NaN

    private val scaleListeners = ArrayList<MapScaleChangedListener>()
    private val rotationListeners = ArrayList<MapRotationChangedListener>()
    private var wrapAroundMode: WrapAroundMode? = null

    private val mainHandler = Handler(Looper.getMainLooper())
    private val tileBitmaps = ConcurrentHashMap<Pair<ImageTiledLayer, TileKey>, Bitmap>()
    private var wantedTiles: List<Pair<ImageTiledLayer, TileKey>> = emptyList()
    @Volatile
    private var tileRequest = 0

    var map: ArcGISMap? = null
        set(value) {
            field = value
            tileBitmaps.clear()
            val viewpointExtent = value?.initialViewpoint?.targetGeometry as? Envelope
            val start = viewpointExtent ?: value?.operationalLayers?.firstOrNull()?.fullExtent
                ?: Envelope(-WORLD, -WORLD, WORLD, WORLD, webMercator)
            setExtent(GeometryEngine.project(start, webMercator) as? Envelope ?: start)
        }

    val locationDisplay: LocationDisplay = LocationDisplay(this)

    val graphicsOverlays: MutableList<GraphicsOverlay> = ArrayList()

    val callout: Callout = Callout()

    private var sketch: SketchEditor? = null

    val sketchEditor: SketchEditor? get() = sketch

    /**
     * Only stored; no attribution text is drawn here.
     */
    var isAttributionTextVisible: Boolean = true

    var mapRotation: Double = 0.0
        private set

    /** scale = metres per pixel * dpi / metres per inch; NaN before the view has a size. */
    val mapScale: Double
        get() = if (pendingExtent != null) Double.NaN else resolution * resources.displayMetrics.densityDpi / METRES_PER_INCH

    init {
        setOnTouchListener(DefaultMapViewOnTouchListener(context, this))
    }

    /** Releases the view's resources: tile work still queued stops and the fetched tiles go. */
    fun dispose() {
        tileRequest++
        tileBitmaps.clear()
    }

    fun setWrapAroundMode(mode: WrapAroundMode) {
        // The mode is only stored, and the map never wraps around the antimeridian.
        wrapAroundMode = mode
    }

    fun setSketchEditor(sketchEditor: SketchEditor?) {
        sketch = sketchEditor
    }

    fun addMapScaleChangedListener(listener: MapScaleChangedListener) {
        scaleListeners.add(listener)
    }

    fun addMapRotationChangedListener(listener: MapRotationChangedListener) {
        rotationListeners.add(listener)
    }

    /**
     * Only the angle is stored and listeners told; drawing and screenToLocation ignore it, unlike
     * the SDK, which rotates the map.
     */
    fun setViewpointRotationAsync(angle: Double): ListenableFuture<Boolean> {
        if (angle != mapRotation) {
            mapRotation = angle
            for (listener in rotationListeners.toList()) listener.mapRotationChanged()
        }
        return DoneFuture(true)
    }

    /**
     * The type is ignored: the viewpoint is always the current extent as a bounding geometry.
     */
    fun getCurrentViewpoint(type: Viewpoint.Type): Viewpoint = Viewpoint(currentExtent())

    /**
     * The move is immediate and the future already done, where the SDK animates it.
     */
    fun setViewpointCenterAsync(center: Point): ListenableFuture<Boolean> {
        val c = GeometryEngine.project(center, webMercator) as? Point ?: return DoneFuture(false)
        val pending = pendingExtent
        if (pending != null) {
            val halfWidth = (pending.xMax - pending.xMin) / 2
            val halfHeight = (pending.yMax - pending.yMin) / 2
            pendingExtent = Envelope(c.x - halfWidth, c.y - halfHeight, c.x + halfWidth, c.y + halfHeight, webMercator)
        } else {
            centerX = c.x
            centerY = c.y
        }
        changed()
        return DoneFuture(true)
    }

    fun setViewpointCenterAsync(center: Point, scale: Double): ListenableFuture<Boolean> {
        val c = GeometryEngine.project(center, webMercator) as? Point ?: return DoneFuture(false)
        pendingExtent = null
        centerX = c.x
        centerY = c.y
        resolution = scale * METRES_PER_INCH / resources.displayMetrics.densityDpi
        changed()
        return DoneFuture(true)
    }

    /** The map point (Web Mercator) under a screen pixel, y downwards. */
    fun screenToLocation(screenPoint: android.graphics.Point): Point {
        val e = currentExtent()
        return Point(
            e.xMin + screenPoint.x * (e.xMax - e.xMin) / max(width, 1),
            e.yMax - screenPoint.y * (e.yMax - e.yMin) / max(height, 1),
            webMercator
        )
    }

    /** Graphics with a vertex within [tolerance] dp of the screen point, nearest first. */
    fun identifyGraphicsOverlayAsync(
        graphicsOverlay: GraphicsOverlay,
        screenPoint: android.graphics.Point,
        tolerance: Double,
        returnPopupsOnly: Boolean,
        maximumResults: Int
    ): ListenableFuture<IdentifyGraphicsOverlayResult> {
        // Only vertices are tested and returnPopupsOnly is ignored; the SDK hits whole lines,
        // polygon interiors and symbols.
        val tolerancePx = tolerance * resources.displayMetrics.density
        val hits = graphicsOverlay.graphics
            .mapNotNull { graphic -> screenDistance(graphic.geometry, screenPoint)?.let { graphic to it } }
            .filter { it.second <= tolerancePx }
            .sortedBy { it.second }
            .take(maximumResults)
            .map { it.first }
        return DoneFuture(IdentifyGraphicsOverlayResult(graphicsOverlay, hits))
    }

    private fun screenDistance(geometry: Geometry?, screenPoint: android.graphics.Point): Double? {
        val vertices = when (geometry) {
            is Point -> listOf(geometry)
            is Multipart -> geometry.parts.flatMap { it.points }
            else -> emptyList()
        }
        return vertices.mapNotNull { vertex ->
            (GeometryEngine.project(vertex, webMercator) as? Point)?.let {
                val s = toScreen(it.x, it.y)
                hypot(s[0] - screenPoint.x, s[1] - screenPoint.y)
            }
        }.minOrNull()
    }

    private fun toScreen(x: Double, y: Double): DoubleArray {
        val e = currentExtent()
        return doubleArrayOf(
            (x - e.xMin) / (e.xMax - e.xMin) * max(width, 1),
            (e.yMax - y) / (e.yMax - e.yMin) * max(height, 1)
        )
    }

    private fun currentExtent(): Envelope = pendingExtent ?: Envelope(
        centerX - resolution * width / 2, centerY - resolution * height / 2,
        centerX + resolution * width / 2, centerY + resolution * height / 2, webMercator
    )

    /** Shows [extent] whole (fit to the view's aspect), or keeps it until the view has a size. */
    private fun setExtent(extent: Envelope) {
        if (width > 0 && height > 0) {
            pendingExtent = null
            centerX = (extent.xMin + extent.xMax) / 2
            centerY = (extent.yMin + extent.yMax) / 2
            resolution = max((extent.xMax - extent.xMin) / width, (extent.yMax - extent.yMin) / height)
        } else {
            pendingExtent = extent
        }
        changed()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val pending = pendingExtent
        if (pending != null) setExtent(pending) else changed()
    }

    private fun changed() {
        val scale = mapScale
        if (scale.compareTo(lastScale) != 0) {
            lastScale = scale
            for (listener in scaleListeners.toList()) listener.mapScaleChanged()
        }
        requestTiles()
        invalidate()
    }

    private fun requestTiles() {
        val layers = map?.operationalLayers ?: return
        if (width == 0 || height == 0 || pendingExtent != null) return
        val extent = currentExtent()
        val wanted = layers.flatMap { layer -> layer.tileKeys(extent, resolution).map { layer to it } }
        wantedTiles = wanted
        tileBitmaps.keys.retainAll(wanted.toSet())
        val request = ++tileRequest
        tileExecutor.execute {
            for (tile in wanted) {
                if (request != tileRequest) return@execute
                if (tileBitmaps.containsKey(tile)) continue
                val bytes = try {
                    tile.first.fetchTile(tile.second)
                } catch (e: Exception) {
                    null
                }
                val bitmap = if (bytes == null || bytes.isEmpty()) null else BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                if (bitmap != null) {
                    tileBitmaps[tile] = bitmap
                    mainHandler.post { invalidate() }
                }
            }
        }
    }

    /**
     * Only tiles are drawn; graphics overlays, the callout and the location symbol, which the
     * SDK's MapView shows, are not.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (tile in wantedTiles) {
            val bitmap = tileBitmaps[tile] ?: continue
            val area = tile.first.tileExtent(tile.second) ?: continue
            val topLeft = toScreen(area.xMin, area.yMax)
            val bottomRight = toScreen(area.xMax, area.yMin)
            canvas.drawBitmap(
                bitmap, null,
                RectF(topLeft[0].toFloat(), topLeft[1].toFloat(), bottomRight[0].toFloat(), bottomRight[1].toFloat()),
                null
            )
        }
    }
}
