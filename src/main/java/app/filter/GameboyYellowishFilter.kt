/*
 * Produces a GLSL fragment shader that reduces each block of the frame to one of five yellow-toned
 * shades. It uses the same block sizing, luminance and 4×4 threshold matrix as the green filter.
 * toString reads Contrast and PixelSize from the shared parameter set each time and splices them
 * in as float literals.
 */
package app.filter

import com.bridetec.camboy.R

import app.config.ConfigurationGroup
import app.config.ConfigurationSet

class GameboyYellowishFilter: ConfigurationGroup(
    "Gameboy Yellowish",
    filterParams,
    false,
    R.drawable.yellowishfliter

){
    /**
     * The shades run from black through progressively brighter yellow tints. Their cut points are
     * 0.15, 0.3, 0.5 and 0.6, and any luminance at or above 0.6 takes the last shade.
     */
    override fun toString():String {


        val params = getConfigurationSet().configurations.associateBy({it.getName()},{it})


        // Becomes R = contrast/100. Here the shader doubles the offset, 2R·(a/16 − 0.5), so the
        // default 20 gives a swing of ±0.4 times (a/16 − 0.5). With a = 16 that is +0.2, which
        // lifts a luminance of 0.45 to 0.65 and selects the brightest shade.
        val contrast = params["Contrast"]?.getCurrentValue()
        // The shader rounds the block size to 2 more than a multiple of 4, as the original green
        // filter does, so neighbouring blocks take different entries of the 4x4 matrix.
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
    float a = M[ 4*(int(mod(coords.y,4.)))+int(mod(coords.x,4.))];    v += 2.0*R*( a / 16.0 -.5);
    if(v < 0.15){return vec3(.0,.0,.0);}
 if(v < 0.3){return vec3(.16,.16,.0);}
else if(v < 0.5){return vec3(.30,.30,.10);}
else if(v < 0.6){return vec3(.5,.5,.25);}
else if(v >= 0.6){return vec3(.75,.75,.25);}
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
         * One companion-held set is passed to every instance of this filter.
         */
        private var filterParams = ConfigurationSet(mutableListOf(ConfigurationSet.Configuration("PixelSize", 90, 60, 320, 90, true),
            ConfigurationSet.Configuration("Contrast", 20, 0, 100, 20, true)))

    }




    //endregion

}
