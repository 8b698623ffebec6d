/*
 * Produces a GLSL fragment shader that samples the frame in blocks, quantises each colour channel
 * and then desaturates and darkens it through an HSV round trip. toString pulls PixelSize from the
 * shared parameter set and splices it into the source each time it is called.
 */
package app.filter

import com.bridetec.camboy.R

import app.config.ConfigurationGroup
import app.config.ConfigurationSet

class GameboyColorFilter: ConfigurationGroup(
    "Gameboy Color",
    filterParams,
    false,
    R.drawable.gbcolor1

){
    /**
     * The `e1` after each PixelSize value multiplies it by ten in GLSL: 16 becomes 160, so at
     * width 1080 blocks are 6.75 pixels wide. Channels are then rounded to steps of 1/k with k =
     * 2^(9.6/3) ≈ 9.2. In HSV, value is divided by 1.5 and saturation by 1.3 before converting
     * back. `!!` throws NullPointerException if no entry is named PixelSize.
     */
    override fun toString():String {


        // associateBy keys each configuration by its name; if two share a name, the last one is
        // kept.
        val params = getConfigurationSet().configurations.associateBy({it.getName()},{it})


        // Fragment shader source with the current parameter values filled in
        return  """#extension GL_OES_EGL_image_external : require
precision mediump float;
uniform samplerExternalOES sTexture;
uniform vec3 iResolution;varying vec2 vTextureCoord;
void main() {
vec2 uv =floor(vTextureCoord*iResolution.xy/(iResolution.x / ${
            params["PixelSize"]!!.getCurrentValue()}e1))* (iResolution.x /${params["PixelSize"]!!.getCurrentValue()}e1)/iResolution.xy;vec4 col = texture2D(sTexture, uv);float gray = 0.2989 * col.r + 0.5870 * col.g + 0.1140 * col.b;float bits = 16.0  * (0.5 + 0.5*0.2);	
float k = pow (2.0,bits/3.0);
col = floor (col * k   + 0.5) / k;vec4 Ka = vec4(0.0, -1.0 / 3.0, 2.0 / 3.0, -1.0);
vec4 pa = mix(vec4(col.bg, Ka.wz), vec4(col.gb, Ka.xy), step(col.b, col.g));
vec4 q = mix(vec4(pa.xyw, col.r), vec4(col.r, pa.yzx), step(pa.x, col.r));
float d = q.x - min(q.w, q.y);
float e = 1.0e-10;
vec3 hsv = vec3(abs(q.z + (q.w - q.y) / (6.0 * d + e)), d / (q.x + e), q.x);
vec4 Kb = vec4(1.0, 2.0 / 3.0, 1.0 / 3.0, 3.0);vec3 pb = abs(fract(hsv.xxx + Kb.xyz) * 6.0 - Kb.www);vec3 desat = hsv.z/1.5 * mix(Kb.xxx, clamp(pb - Kb.xxx, 0.0, 1.0), hsv.y/1.3);vec3 color =  vec3(-gray*1.7 +col.r*(2.7), -gray*1.7 +col.g*(2.7), -gray*1.7 +col.b*(2.7));vec4 c = vec4(desat, uv); float scanline = clamp( 0.95 + 0.05 * cos( 3.14 * ( uv.y + 0.008 ) * 240.0 * 1.0 ), 0.0, 1.0 );
    float grille = 0.85 + 0.15 * clamp( 1.5 * cos( 3.14 * uv.x * 640.0 * 1.0 ), 0.0, 1.0 );    
    color *= scanline * grille * 1.8; gl_FragColor =  c;}"""
    }

    //region companion

    companion object {

        /**
         * A companion-held set shared by every instance of this filter.
         */
        private var filterParams = ConfigurationSet(mutableListOf(
            ConfigurationSet.Configuration("PixelSize", 16,6,26,16, true),
            ConfigurationSet.Configuration("Contrast", 50,0,100,50, true)))
    }

    //endregion



}
