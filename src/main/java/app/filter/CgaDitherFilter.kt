/*
 * Builds a GLSL fragment shader, as text, that splits the camera frame into square blocks and
 * paints each block with the nearest of four fixed colours. The parameter set is handed to the
 * ConfigurationGroup base in the constructor. toString reads the current PixelSize from it on
 * every call, so the returned source follows the latest value.
 */
package app.filter

import com.bridetec.camboy.R

import app.config.ConfigurationGroup
import app.config.ConfigurationSet

class CgaDitherFilter: ConfigurationGroup(
    "CGA",
    filterParams,
    false,
    R.drawable.cgascreen

){
    override fun toString():String {


        val params = getConfigurationSet().configurations.associateBy({it.getName()},{it})


        // The value is followed by a dot in the template, so 60 becomes the GLSL float 60. At a
        // frame width of 1080 each block is floor(1080/60) = 18 pixels wide. Every fragment is
        // snapped down to a multiple of 18, so the whole block samples one texel.
        val pixelSize = params["PixelSize"]

        // Fragment shader source with the current parameter values filled in
        return  """#extension GL_OES_EGL_image_external : require
precision mediump float;
uniform samplerExternalOES sTexture;
uniform vec3 iResolution;varying vec2 vTextureCoord;

 float M[16];
float R = 1.0;float PixelSize = ${pixelSize?.getCurrentValue()}.;
vec4 ditheting(float r,float g,float b,vec4 samp)
{
float dist;
float bestDistance = 1000.;
vec4 bestColor;
vec4 color = vec4(r,g,b,0.); dist = distance(samp,color);if (dist < bestDistance) {bestDistance = dist; bestColor = color;} return bestColor;}
void main() {
vec3 ss = vec3(iResolution.x,iResolution.y,1.0);vec2 uv =(vTextureCoord.xy);float pSize =floor(iResolution.x/(PixelSize));vec2 fragCoord = (vTextureCoord.xy*iResolution.xy - mod((vTextureCoord.xy*iResolution.xy), pSize) );
    
vec3 col = texture2D(sTexture, fragCoord/iResolution.xy).rgb;    
float dist;
float bestDistance = 1000.;
vec4 bestColor;
 vec4 samp = vec4(col.r,col.g,col.b,1.0);vec4 color0 = vec4(0.0,0.0,0.0,0.); dist = distance(samp,color0);if (dist < bestDistance) {bestDistance = dist; bestColor = color0;}vec4 color1 = vec4(1./3.,1.0,1.0,0.); dist = distance(samp,color1);if (dist < bestDistance) {bestDistance = dist; bestColor = color1;}vec4 color2 = vec4(1.0,1./3.,1.0,0.); dist = distance(samp,color2);if (dist < bestDistance) {bestDistance = dist; bestColor = color2;}vec4 color3 = vec4(1.0,1.0,1.0,0.); dist = distance(samp,color3);if (dist < bestDistance) {bestDistance = dist; bestColor = color3;}    
gl_FragColor = bestColor;}"""
    }

    //region companion

    companion object {

        /**
         * One set lives in the companion, so every instance of this filter is built over the same
         * parameter object.
         */
        private var filterParams = ConfigurationSet(mutableListOf(ConfigurationSet.Configuration("PixelSize", 60, 6, 320, 16, true)))

    }




    //endregion

}
