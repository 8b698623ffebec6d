/*
 * Generates GLSL ES fragment shader source that pixelates an external OES texture and maps each
 * cell's brightness to one of five configurable colours. The companion holds one ConfigurationSet
 * of named integer settings. toString reads their current values by name on every call, so a
 * changed setting only shows up in newly generated source. Colour settings use a 0..1000 scale and
 * are written into the shader as 0..1 floats through formatComponent.
 */
package app.filter

import com.bridetec.camboy.R

import app.config.ConfigurationGroup
import app.config.ConfigurationSet

/**
 * Every instance passes the same companion ConfigurationSet object to ConfigurationGroup.
 */
class GameboyClassicFilter : ConfigurationGroup("Gameboy Classic", params, false, R.drawable.gbclassic1) {
    /**
     * Each of the five colours is an R/G/B triple on a 0..1000 scale. PixelSize sets the cell
     * count across the width, and Contrast is a brightness gain where 100 means 1.0.
     */
    companion object {
        @JvmStatic
        private var params = ConfigurationSet(
            mutableListOf(
                ConfigurationSet.Configuration("PixelSize", 4, 1, 40, 5, true),
                ConfigurationSet.Configuration("Contrast", 100, 1, 1000, 100, true),
                ConfigurationSet.Configuration("R1", 58, 0, 1000),
                ConfigurationSet.Configuration("G1", 210, 0, 1000),
                ConfigurationSet.Configuration("B1", 58, 0, 1000),
                ConfigurationSet.Configuration("R2", 188, 0, 1000),
                ConfigurationSet.Configuration("G2", 380, 0, 1000),
                ConfigurationSet.Configuration("B2", 188, 0, 1000),
                ConfigurationSet.Configuration("R3", 540, 0, 1000),
                ConfigurationSet.Configuration("G3", 674, 0, 1000),
                ConfigurationSet.Configuration("B3", 58, 0, 1000),
                ConfigurationSet.Configuration("R4", 607, 0, 1000),
                ConfigurationSet.Configuration("G4", 737, 0, 1000),
                ConfigurationSet.Configuration("B4", 58, 0, 1000),
                ConfigurationSet.Configuration("R5", 790, 0, 1000),
                ConfigurationSet.Configuration("G5", 860, 0, 1000),
                ConfigurationSet.Configuration("B5", 610, 0, 1000)
            )
        )
    }

    // Scales a 0..1000 setting to a 0..1 colour component
    private fun ConfigurationSet.Configuration.formatComponent(): String = (getCurrentValue().toFloat() / 1000F).toString()

    /**
     * Settings are fetched with !!, so removing or renaming PixelSize, Contrast or any of R1..B5
     * makes this throw a NullPointerException.
     */
    override fun toString(): String = buildString {
        // associateBy keys the settings by name; if two share a name, the later one wins.
        val params = getConfigurationSet().configurations.associateBy {
            it.getName()
        }

        // PixelSize is spliced in as "${pixelSize}e1", a float literal ten times its value, which
        // the shader uses as the number of cells across the width.
        val pixelSize = params["PixelSize"]!!.getCurrentValue()
        val contrast = params["Contrast"]!!

        // samplerExternalOES can only be declared once this extension is enabled.
        append("#extension GL_OES_EGL_image_external : require\n")
        append("precision mediump float;\n")
        append("uniform samplerExternalOES sTexture;\n")
        // vTextureCoord must match the varying name written by the vertex shader this source is
        // linked with. iResolution.xy is treated as the output size in pixels.
        append("uniform vec3 iResolution;"+
                "uniform float iGlobalTime;"+
                "varying vec2 vTextureCoord;\n")
        append("void main() {\n")
        // Snaps each coordinate down to the corner of its cell, which is iResolution.x /
        // (PixelSize*10) pixels on both axes. For example, a 1080-wide output with PixelSize 4
        // gives 27-pixel cells, 40 across.
        append("vec2 uv =" +
                "floor(vTextureCoord*iResolution.xy/(iResolution.x / ${pixelSize}e1))*(iResolution.x / ${pixelSize}e1)/iResolution.xy;")
        append("vec4 col = texture2D(sTexture, uv);")
        // Weighted luma is multiplied by Contrast/100. Contrast 150 turns a luma of 0.4 into 0.6,
        // moving it from the third band into the fifth.
        append("float gray = (0.3 * col.r + 0.59 * col.g + 0.11 * col.b)*${contrast.getCurrentValue()}.0/100.0;")
        append("vec3 color = vec3(${params["R1"]!!.formatComponent()},${params["G1"]!!.formatComponent()}, ${params["B1"]!!.formatComponent()});")
        // Bands are tested in order, so each upper bound is exclusive. A gray of exactly 0.15 gets
        // colour 2, 0.3 gets colour 3, 0.5 gets colour 4, and 0.6 or more gets colour 5.
        append("if(gray < 0.15){color = vec3( ${params["R1"]!!.formatComponent()}, ${params["G1"]!!.formatComponent()}, ${params["B1"]!!.formatComponent()});}"+
                        "else if(gray < 0.3){color =  vec3( ${params["R2"]!!.formatComponent()}, ${params["G2"]!!.formatComponent()}, ${params["B2"]!!.formatComponent()});}"+
                "else if(gray < 0.5){color =  vec3( ${params["R3"]!!.formatComponent()}, ${params["G3"]!!.formatComponent()}, ${params["B3"]!!.formatComponent()});}"+
                "else if(gray < 0.6){color =  vec3(${params["R4"]!!.formatComponent()}, ${params["G4"]!!.formatComponent()}, ${params["B4"]!!.formatComponent()});}"+
                "else if(gray >= 0.6){color = vec3(${params["R5"]!!.formatComponent()}, ${params["G5"]!!.formatComponent()}, ${params["B5"]!!.formatComponent()});}")
        append("vec4 c = vec4(color, uv);")
append("gl_FragColor =  c;")

        append("}")

    }
}
