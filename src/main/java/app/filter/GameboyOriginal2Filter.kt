/*
 * Generates a GLSL fragment shader that pixelates the frame, applies a 4×4 ordered dither that
 * halves each channel into three levels, and maps the result's luminance onto five fixed green
 * shades. toString reads PixelSize from the shared parameter set and writes it into the source.
 * The shader treats that value as tenths of a pixel.
 */
package app.filter

import com.bridetec.camboy.R

import app.config.ConfigurationGroup
import app.config.ConfigurationSet

class GameboyOriginal2Filter: ConfigurationGroup(
    "Gameboy Original 2",
    filterParams,
    false,
    R.drawable.gbclassicdither1

){
    /**
     * orderedDither builds a 0–15 index from two levels of p2x2. p2x2 maps (x mod 2, y mod 2) as
     * (0,0)→0, (0,1)→3, (1,0)→2, (1,1)→1. For p = (1,0): the coarse pass p/2 = (0.5,0) gives 0×1,
     * and the fine pass gives 2×4 = 8. So f = 8/16 = 0.5. Each channel becomes floor(c·2 + f)/2,
     * which is 0, 0.5 or 1. image shifts the lookup right by 1/16 and wraps with fract. Luminance
     * cut points 0.1, 0.3, 0.5 and 0.6 then choose among the five shades.
     */
    override fun toString():String {


        val params = getConfigurationSet().configurations.associateBy({it.getName()},{it})


        // In main the value is divided by ten, so the default 140 gives 14-pixel blocks, and uv =
        // p·14/resolution picks the block's sample point.
        val pixelSize = params["PixelSize"]?.getCurrentValue()

        // Fragment shader source with the current parameter values filled in
        return  """#extension GL_OES_EGL_image_external : require
precision mediump float;
uniform samplerExternalOES sTexture;
uniform vec3 iResolution;varying vec2 vTextureCoord;

 float M[16];
float PixelSize = 10.0 *${pixelSize}.;

// c64 palette
vec3 color0 = vec3(.058,.210, .058);// black
vec3 color1 = vec3(.188,.380,.188);// white
vec3 color2 = vec3(.540,.674,.058);// red
vec3 color3 = vec3(.607,.737,.058);// cyan
vec3 color4 = vec3(.790,.860,.610);// violet
const float ResolutionDivisor = 4.;


float bayer8x8(vec2 uvScreenSpace)
{
    return texture2D(sTexture, uvScreenSpace/(ResolutionDivisor*8.)).r;
}
vec3 selectIfCloser (in vec3 idealColor, in vec3 paletteColor, in vec3 bestColorSoFar, inout float currentDistance) 
{
    float thisDistance = distance(idealColor, paletteColor);
    if(thisDistance < currentDistance)
    {
        currentDistance = thisDistance;
        return paletteColor;
    }
    return bestColorSoFar;
}vec3 palettize(vec3 idealColor)
{
    // init with first palette color
	float dmin = distance(idealColor, color0);
    vec3 closest = color0;

    closest = selectIfCloser(idealColor, color1, closest, dmin);
    closest = selectIfCloser(idealColor, color2, closest, dmin);
    closest = selectIfCloser(idealColor, color3, closest, dmin);
    closest = selectIfCloser(idealColor, color4, closest, dmin);
    return closest;
}vec3 getSceneColor(in vec2 uv )
{
    return texture2D(sTexture, uv).rgb;
}
float p2x2(vec2 p){
  return mat2(0,3,2,1)[int(mod(p.x,2.))][int(mod(p.y,2.))];
}
#define ITER 2
float orderedDither(vec2 p){
float o=0.;for(int i=0;i<ITER;i++){o+=p2x2(p/pow(2.,float(ITER-i)-1.))*pow(4.,float(i));}
return o;}vec3 image(vec2 p){ return texture2D(sTexture,fract(p+vec2((1.0/16.),0.))).rgb;
}void main() {
float pixelSize = ${pixelSize}./10.;
vec2 p=floor((vTextureCoord.xy*iResolution.xy)/pixelSize);
vec2 uv=p/(iResolution.xy/pixelSize);
float f=orderedDither(p)/pow(4.,float(ITER));
vec4 col;col=vec4(floor((image(uv)*2.)+f)/2.,1.); float v = (col.r * .299 + col.g * .587 + col.b * .114);    if(v < 0.10){col= vec4(.058,.210, .058,1.0);}
 else if(v < 0.3){col= vec4(.188,.380,.188,1.0);}
else if(v < 0.5){col= vec4(.540,.674,.058,1.0);}
else if(v < 0.6){col= vec4(.607,.737,.058,1.0);}
else if(v >= 0.6){col= vec4(.790,.860,.610,1.0);}
gl_FragColor = col;}"""
    }

    //region companion

    companion object {

        /**
         * A companion-held set, so all instances see the same PixelSize object.
         */
        private var filterParams = ConfigurationSet(mutableListOf(ConfigurationSet.Configuration("PixelSize", 140, 140, 820, 140, true)))

    }




    //endregion

}
