/*
 * Generates GLSL ES fragment shader source that pixelates an external texture into square cells,
 * dithers each cell's luma and picks one of five fixed palette colours whose hue is rotated by a
 * setting. toString splices the current Hue, Contrast and PixelSize values into the source as
 * literals, so a change only takes effect in newly generated source. In the shader, main samples
 * the cell corner and computes luma, then calls ditheting. ditheting offsets the luma with a 4x4
 * threshold table, picks a band and runs that band's colour through RGBtoHSV and hsv2rgb.
 */
package app.filter

import com.bridetec.camboy.R

import app.config.ConfigurationGroup
import app.config.ConfigurationSet

/**
 * Every instance passes the same companion ConfigurationSet object to ConfigurationGroup.
 */
class HueColorFilter : ConfigurationGroup("Hue Color", params, true, R.drawable.gbhue) {
    /**
     * Hue -100..100 becomes a hue offset of -1..1. Contrast 0..100 becomes the dither strength.
     * PixelSize 6..320 roughly sets the number of cells across the width.
     */
    companion object {
        @JvmStatic
        private var params = ConfigurationSet(mutableListOf(
            ConfigurationSet.Configuration("PixelSize", 60, 6, 320, 16, true),
            ConfigurationSet.Configuration("Hue", 0, -100, 100, 0, true),
            ConfigurationSet.Configuration("Contrast", 50, 0, 100, 50, true)
        ))
    }

    /**
     * Settings are looked up with ?. here, so a missing name does not throw during this lookup;
     * Hue then falls back to 0.
     */
    override fun toString(): String = buildString {
        val params = getConfigurationSet().configurations.associateBy {
            it.getName()
        }

        // Hue offset added to every palette colour; 0 when the setting is missing
        val hueShift: Number = params["Hue"]?.getCurrentValue()?.toDouble()?.div(100.0) ?: 0
        // Contrast is emitted as R = Contrast/100, which scales the dither offset rather than
        // brightness. With the default 50, the offset a/16 - 0.5 spans -0.22..0.25 over table
        // values 1..16.
        val contrast: Int? = params["Contrast"]?.getCurrentValue()
        val pixelSize: Int? = params["PixelSize"]?.getCurrentValue()


        // samplerExternalOES can only be declared once this extension is enabled.
        append("#extension GL_OES_EGL_image_external : require\n")
        append("precision mediump float;\n")
        append("uniform samplerExternalOES sTexture;\n")
        append("uniform vec3 iResolution;"+
                "varying vec2 vTextureCoord;\n")
        // Each of the five luma bands maps to a fixed palette colour; its hue is shifted by
        // hueShift and then converted back to RGB. Because hsv2rgb wraps hue through mod, shifts
        // past 1 or below 0 wrap around.
        append(
            "\n"+
                    " float M[16];\n"+
                    "float R = "+ contrast .toString() + "./100.;"+
                    "float PixelSize = $pixelSize.;\n"+
            "vec3 hsv2rgb( in vec3 c )\n" +
                    "{\n" +
                    "    vec3 rgb = clamp( abs(mod(c.x*6.0+vec3(0.0,4.0,2.0),6.0)-3.0)-1.0, 0.0, 1.0 );\n" +
                    "\n" +
                    "\treturn c.z * mix( vec3(1.0), rgb, c.y);\n" +
                    "}\n" +
                    "\n" +
                    "// Smooth HSV to RGB conversion \n" +
                    "vec3 RGBtoHSV(vec3 rgb)\n" +
                    "{\n" +
                    "    // Hue: red = 0/6, yellow = 1/6, green = 2/6,\n" +
                    "    //      cyan = 3/6, blue = 4/6, magenta = 5/6\n" +
                    "    vec3 hsv;\n" +
                    "    float cmax = max(rgb.r, max(rgb.g, rgb.b));\n" +
                    "    float cmin = min(rgb.r, min(rgb.g, rgb.b));\n" +
                    "    \n" +
                    "    hsv.z = cmax; // value\n" +
                    "\n" +
                    "    float chroma = cmax - cmin;\n" +
                    "    //if(chroma != 0.0)\n" +
                    "    {\n" +
                    "        hsv.y = chroma / cmax; // saturation\n" +
                    "\n" +
                    "        //if(cmax == rgb.r)\n" +
                    "        if(rgb.r > rgb.g && rgb.r > rgb.b)\n" +
                    "        {\n" +
                    "            hsv.x = (0.0 + (rgb.g - rgb.b) / chroma) / 6.0; // hue\n" +
                    "        }\n" +
                    "        //else if(cmax == rgb.m_Green)\n" +
                    "        else if(rgb.g > rgb.b)\n" +
                    "        {\n" +
                    "            hsv.x = (2.0 + (rgb.b - rgb.r) / chroma) / 6.0; // hue\n" +
                    "        }\n" +
                    "        else\n" +
                    "        {\n" +
                    "            hsv.x = (4.0 + (rgb.r - rgb.g) / chroma) / 6.0; // hue\n" +
                    "        }\n" +
                    "\n" +
                    "        // Make sure hue is in range [0..1]\n" +
                    "        hsv.x = fract(hsv.x);\n" +
                    "    }\n" +
                    "    //else\n" +
                    "    //{\n" +
                    "    //    hsv.x = 0.0; // rnd();\n" +
                    "    //}\n" +
                    "    return hsv;\n" +
                    "}\n" +
                    "vec3 ditheting(inout float v, vec2 coords)\n" +
                    "{\n" +
                    "    float a = M[ 4*(int(mod(coords.y,4.)))+int(mod(coords.x,4.))];    v += R*( a / 16.0 -.5);\n" +
                    "    if(v < 0.15){vec3 hsv= RGBtoHSV(vec3(.058,.210, .058)); return hsv2rgb(vec3(hsv.x+$hueShift,hsv.y,hsv.z));}\n"+
                    " if(v < 0.3){ vec3 hsv = RGBtoHSV(vec3(.188,.380,.188)); return hsv2rgb(vec3(hsv.x+$hueShift,hsv.y,hsv.z));}\n"+
                    "else if(v < 0.5){vec3 hsv = RGBtoHSV(vec3(.540,.674,.058)); return hsv2rgb(vec3(hsv.x+$hueShift,hsv.y,hsv.z));}\n"+
                    "else if(v < 0.6){vec3 hsv = RGBtoHSV(vec3(.607,.737,.058)); return hsv2rgb(vec3(hsv.x+$hueShift,hsv.y,hsv.z));}\n"+
                    "else if(v >= 0.6){vec3 hsv = RGBtoHSV(vec3(.790,.860,.610)); return hsv2rgb(vec3(hsv.x+$hueShift,hsv.y,hsv.z));}"+
                    "\n}")

        // main fills M first, because a GLSL ES 1.00 array cannot be initialised where it is
        // declared. ditheting reads M, so these assignments must run before that call.
        append("void main() {\n")
        // pSize = floor(width / PixelSize) is lowered to the nearest value at or below it that is
        // 2 more than a multiple of 4. For example, 1080/60 = 18 stays 18, 1080/16 floors to 67
        // and becomes 66, and 1920/60 = 32 becomes 30. fragCoord is a multiple of pSize, so
        // mod(coords, 4) is only 0 or 2, and ditheting reads just M[0], M[2], M[8] and M[10] (1,
        // 3, 4, 2). With R = 0.5, that lowers luma by 0.125 to 0.22.
        append(
            "M[0] = 1.;\n" +
                    "M[1] = 9.;\n" +
                    "M[2] = 3.;\n" +
                    "M[3] = 11.;\n" +
                    "M[4] = 13.;\n" +
                    "M[5] = 5.;\n" +
                    "M[6] = 15.;\n" +
                    "M[7] = 7.;\n" +
                    "M[8] = 4.;\n" +
                    "M[9] = 12.;\n" +
                    "M[10] =2.;\n" +
                    "M[11] = 10.;\n" +
                    "M[12] = 16.;\n" +
                    "M[13] = 8.;\n" +
                    "M[14] = 14.;\n" +
                    "M[15] = 6.;\n"+
            "vec3 ss = vec3(iResolution.x,iResolution.y,1.0);"+
                    "vec2 uv =(vTextureCoord" +
                    ".xy);"+
                    "float pSize =floor(iResolution.x/(PixelSize));"+
            "if(mod(pSize,4.) == 0.) { pSize = pSize -2.;}else if(mod(pSize,4.) == 1.){pSize =pSize-3.;}"+
            "else if(mod(pSize,4.) == 2.){pSize =pSize- 0.;}else if(mod(pSize,4.) == 3.){pSize =pSize-1.;}"+
            "vec2 fragCoord = (vTextureCoord.xy*iResolution.xy - mod((vTextureCoord.xy*iResolution.xy), pSize) );\n" +
                    "    \n" +
                    "vec3 col = texture2D(sTexture, fragCoord/iResolution.xy).rgb;    \n" +
                    "    float v = col.r * .299 + col.g * .587 + col.b * .114;\n" +
                    "\t\n" +
                    "    \n" +
                    "   vec3 cl =  ditheting(v, fragCoord);\n" +
                    "    \n" +
                    "    gl_FragColor = vec4(cl, 1.0);")

        append("}")

    }
}
