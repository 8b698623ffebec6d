/*
 * Emits a GLSL fragment shader that turns each block of the frame into one of five green shades.
 * The choice uses the block's luminance, nudged by a 4×4 threshold matrix scaled by Contrast.
 * toString fetches Contrast and PixelSize from the shared set on every call and embeds both as
 * float literals.
 */
package app.filter

import com.bridetec.camboy.R

import app.config.ConfigurationGroup
import app.config.ConfigurationSet

class GameboyOriginalFilter: ConfigurationGroup(
    "Gameboy Original",
    filterParams,
    false,
    R.drawable.gbclassicdither1

){
    /**
     * main must fill M before calling ditheting, which indexes it. The offset is R·(a/16 − 0.5).
     * For a = 1 and R = 0.2 it is −0.0875, so a luminance of 0.34 drops to 0.2525 and lands in the
     * 0.15–0.3 shade.
     */
    override fun toString():String {


        val params = getConfigurationSet().configurations.associateBy({it.getName()},{it})


        // Written as `contrast./100.`, so 20 becomes R = 0.2, the strength of the dither offset.
        val contrast = params["Contrast"]?.getCurrentValue()
        // With width 1080 and 90, pSize = floor(1080/90) = 12. Since 12 mod 4 = 0, it is reduced
        // to 10. Block origins are then multiples of 10, which take only x and y values 0 or 2 mod
        // 4. Those select the matrix entries 1, 3, 4 and 2.
        val pixelSize = params["PixelSize"]?.getCurrentValue()

        // Fragment shader source with the current parameter values filled in
        return  """#extension GL_OES_EGL_image_external : require
precision mediump float;
uniform samplerExternalOES sTexture;
uniform vec3 iResolution;varying vec2 vTextureCoord;

 float M[16];
float R = ${contrast}./100.;float PixelSize = ${pixelSize}.;

vec3 ditheting(inout float v, vec2 coords)
{
    float a = M[ 4*(int(mod(coords.y,4.)))+int(mod(coords.x,4.))];    v += R*( a / 16.0 -.5);
    if(v < 0.15){return vec3(.058,.210, .058);}
 if(v < 0.3){return vec3(.188,.380,.188);}
else if(v < 0.5){return vec3(.540,.674,.058);}
else if(v < 0.6){return vec3(.607,.737,.058);}
else if(v >= 0.6){return vec3(.790,.860,.610);}
}void main() {
M[0] = 1.;
M[1] = 9.;
M[2] = 3.;
M[3] = 11.;
M[4] = 13.;
M[5] = 5.;
M[6] = 15.;
M[7] = 7.;
M[8] = 4.;
M[9] = 12.;
M[10] =2.;
M[11] = 10.;
M[12] = 16.;
M[13] = 8.;
M[14] = 14.;
M[15] = 6.;
vec3 ss = vec3(iResolution.x,iResolution.y,1.0);vec2 uv =(vTextureCoord.xy);float pSize =floor(iResolution.x/(PixelSize));if(mod(pSize,4.) == 0.) { pSize = pSize -2.;}else if(mod(pSize,4.) == 1.){pSize =pSize-3.;}else if(mod(pSize,4.) == 2.){pSize =pSize- 0.;}else if(mod(pSize,4.) == 3.){pSize =pSize-1.;}vec2 fragCoord = (vTextureCoord.xy*iResolution.xy - mod((vTextureCoord.xy*iResolution.xy), pSize) );
    
vec3 col = texture2D(sTexture, fragCoord/iResolution.xy).rgb;    
    float v = col.r * .299 + col.g * .587 + col.b * .114;
	
    
   vec3 cl =  ditheting(v, fragCoord);
    
    gl_FragColor = vec4(cl, 1.0);}"""
    }

    //region companion

    companion object {

        /**
         * Held in the companion, so every instance is constructed over this one set.
         */
        private var filterParams = ConfigurationSet(mutableListOf(ConfigurationSet.Configuration("PixelSize", 90, 60, 320, 90, true),
            ConfigurationSet.Configuration("Contrast", 20, 0, 100, 20, true)))

    }




    //endregion

}
