/*
 * Tests shared library pieces under Robolectric. It covers the default random source's ranges,
 * checkRange and log2, the saveable-state registry and a Saver round trip, DrawContext's density
 * and default canvas, and owner lookup through view parents.
 */
package library

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import androidx.compose.runtime.CompositionLocalMap
import androidx.test.core.app.ApplicationProvider
import app.draw.DrawContext
import app.random.RandomBase
import app.random.ThreadLocalRandomSource
import app.random.checkRange
import app.random.log2
import app.viewowner.ViewTreeOwner
import app.viewowner.getOwner
import app.viewowner.setOwner
import graphics.Canvas
import graphics.Paint
import graphics.Path
import metrics.DisplayDensity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import platform.Platform
import saveable.state.Saver
import saveable.state.SaverScope
import saveable.state.createRegistry
import saveable.state.localSaveableStateRegistry

@RunWith(RobolectricTestRunner::class)
class LibraryPiecesTest {

    @Test
    fun defaultRandomStaysInsideEveryKindOfRange() {
        assertTrue(Platform.defaultRandom() is ThreadLocalRandomSource)
        val random = RandomBase.DefaultRandom
        // power-of-two span, other span, a span of 2^31, spans wider than Int
        for ((from, until) in listOf(-4 to 4, 10 to 17, Int.MIN_VALUE to 0, -3 to Int.MAX_VALUE, Int.MIN_VALUE to Int.MAX_VALUE)) {
            val drawn = List(400) { random.nextIntRange(from, until) }
            assertTrue("[$from, $until)", drawn.all { it >= from && it < until })
            // The span is computed in Int, so the wide cases overflow to a negative number and
            // skip this check. -4..4 and 10..17 give spans of 8 and 7, so 400 draws must hit every
            // value.
            if (until - from in 1..8) assertEquals((from until until).toSet(), drawn.toSet())
        }
        // A range whose start equals its end is empty and rejected, and so is one whose start is
        // above its end.
        assertThrows(IllegalArgumentException::class.java) { checkRange(5, 5) }
        assertThrows(IllegalArgumentException::class.java) { random.nextIntRange(6, 5) }
        // For these one-bit inputs log2 gives the bit's position: 1 → 0, 8 → 3, 2^30 → 30, and
        // Int.MIN_VALUE, the top bit alone, → 31.
        assertEquals(listOf(0, 3, 30, 31), listOf(1, 8, 1 shl 30, Int.MIN_VALUE).map(::log2))
    }

    @Test
    fun registryKeepsRestoredValuesAndSaverRoundTrips() {
        val restored = mapOf("a" to listOf<Any?>(1, null), "b" to listOf<Any?>("x"))
        // With no providers the restored map comes back as it was, and a null restored map gives
        // an empty one.
        assertEquals(restored, createRegistry(restored) { it is Int }.performSave())
        assertEquals(emptyMap<String, List<Any?>>(), createRegistry(null) { true }.performSave())
        // A single null keeps the restored value; several providers under one key keep their order.
        val registry = createRegistry(restored) { it is Int }
        registry.registerProvider("b") { null }
        registry.registerProvider("c") { 3 }
        listOf(4, null, 5).forEach { value -> registry.registerProvider("d") { value } }
        // Expected: a and b as restored, c with 3, and d with its three values in registration
        // order.
        assertEquals(restored + mapOf("c" to listOf(3), "d" to listOf(4, null, 5)), registry.performSave())
        registry.registerProvider("e") { "not an Int" }
        // A provider value that the lambda rejects, here a String, makes performSave throw
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { registry.performSave() }
        val saver = Saver<IntRange, List<Int>>(save = { listOf(it.first, it.last) }, restore = { it[0]..it[1] })
        val scope = object : SaverScope { override fun canBeSaved(value: Any) = true }
        // save turns 2..5 into [2, 5] within the scope, and restore rebuilds 2..5 from it.
        assertEquals(2..5, saver.restore(with(saver) { scope.save(2..5) }!!))
        // An empty composition-local map yields null for the registry local.
        assertNull(CompositionLocalMap.Empty[localSaveableStateRegistry])
    }

    @Test
    fun drawContextReportsItsParamsDensityAndTheDefaultCanvasRefusesEveryCall() {
        val context = DrawContext()
        // Before any density is set, both density and text scale read 1.
        assertEquals(1f to 1f, context.getDensity() to context.getScale())
        context.getDrawParams().setDensity(object : DisplayDensity {
            override fun getDensity() = 2.5f
            override fun getScale() = 1.5f
        })
        assertEquals(2.5f to 1.5f, context.getDensity() to context.getScale())
        val canvas = context.getDrawParams().getCanvas()
        listOf<(Canvas) -> Unit>({ it.drawRect(0f, 0f, 1f, 1f, Paint()) }, { it.clipPath(Path(), 0) }, { it.save() },
            { it.restore() }, { it.translate(1f, 1f) }, { it.enableDepth() }, { it.disableDepth() })
            .forEach { call -> assertThrows(UnsupportedOperationException::class.java) { call(canvas) } }
    }

    @Test
    fun ownerLookupFindsTheNearestOwnerUpTheParents() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val outer = FrameLayout(context)
        val inner = FrameLayout(context).also(outer::addView)
        val leaf = View(context).also(inner::addView)
        val far = object : ViewTreeOwner {}
        val near = object : ViewTreeOwner {}
        // getOwner walks up the parents: with none set it is null, the nearest set owner wins, and
        // clearing the inner owner falls back to the outer one.
        assertNull(leaf.getOwner())
        outer.setOwner(far)
        assertSame(far, leaf.getOwner())
        inner.setOwner(near)
        assertSame(near, leaf.getOwner())
        inner.setOwner(null)
        assertSame(far, leaf.getOwner())
    }
}
