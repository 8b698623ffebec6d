/*
 * Generates GLSL ES fragment shader source that pixelates an external texture, dithers each cell's
 * luma with a fixed-strength 4x4 threshold table and picks one of five fixed palette colours whose
 * saturation is scaled by a setting. toString splices the current PixelSize and Saturation values
 * in as literals, so a change only takes effect in newly generated source. The shader follows the
 * same path as HueColorFilter's: main, then ditheting, RGBtoHSV and hsv2rgb. The hue shift is
 * replaced here by a saturation factor b.
 */
package app.filter

import com.bridetec.camboy.R

import app.config.ConfigurationGroup
import app.config.ConfigurationSet

/**
 * Every instance passes the same companion ConfigurationSet object. The companion is declared at
 * the end of the class but is initialised before any constructor runs, which this super call
 * relies on.
 */
class SaturationFilter : ConfigurationGroup(
    "Saturation",
    params,
    true,
    R.drawable.gbsaturation
) {

    /**
     * Builds a new source string per call from the current values. Lookups use ?., so a missing
     * name does not throw here.
     */
    override fun toString(): String = buildString {
        val params = getConfigurationSet().configurations.associateBy {
            it.getName()
        }

        // Becomes the shader constant PixelSize. The cell width is floor(width / PixelSize),
        // lowered to 2 more than a multiple of 4; for example, the default 60 on a 1080-wide
        // output gives 18-pixel cells.
        val pixelSize: Int? = params["PixelSize"]?.getCurrentValue()
        // Becomes b = Saturation/100, which multiplies each palette colour's HSV saturation, so
        // the 0..100 range can only mute colours. At the default 50, the darkest colour (.058,
        // .210, .058), with saturation about 0.72, drops to about 0.36. At 0, it becomes the grey
        // (.21, .21, .21).
        val saturation: Int? = params["Saturation"]?.getCurrentValue()

        // samplerExternalOES can only be declared once this extension is enabled.
        append("#extension GL_OES_EGL_image_external : require\n")
        append("precision mediump float;\n")
        append("uniform samplerExternalOES sTexture;\n")
        // vTextureCoord must match the varying name written by the vertex shader this source is
        // linked with.
        append("uniform vec3 iResolution;"+ "varying vec2 vTextureCoord;\n")
        // R is fixed at 1.0, so the dither offset is the full a/16 - 0.5. With the only table
        // entries main lets ditheting reach (1, 3, 4, 2), luma is lowered by 0.25 to 0.44 before
        // the bands, which are tested in order with exclusive upper bounds 0.15, 0.3, 0.5 and 0.6.
        append("\n" +
                " float M[16];\n" +
                "float R = 1.0;" +
                "float PixelSize = ${pixelSize}.;\n" +
                "float b = ${saturation}./100.;\n" +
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
                "    if(v < 0.15){vec3 hsv= RGBtoHSV(vec3(.058,.210, .058)); return hsv2rgb(vec3(hsv.x,hsv.y*b,hsv.z));}\n"+
                " if(v < 0.3){ vec3 hsv = RGBtoHSV(vec3(.188,.380,.188)); vec3 cl = vec3(hsv.x,hsv.y,hsv.y); return hsv2rgb(vec3(hsv.x,hsv.y*b,hsv.z));}\n"+
                "else if(v < 0.5){vec3 hsv = RGBtoHSV(vec3(.540,.674,.058)); return hsv2rgb(vec3(hsv.x,hsv.y*b,hsv.z));}\n"+
                "else if(v < 0.6){vec3 hsv = RGBtoHSV(vec3(.607,.737,.058)); return hsv2rgb(vec3(hsv.x,hsv.y*b,hsv.z));}\n"+
                "else if(v >= 0.6){vec3 hsv = RGBtoHSV(vec3(.790,.860,.610)); return hsv2rgb(vec3(hsv.x,hsv.y*b,hsv.z));}"+
                "\n}")

        append("void main() {\n")
        // M is filled before ditheting runs, since GLSL ES 1.00 arrays cannot be initialised at
        // declaration. pSize ends 2 more than a multiple of 4, and fragCoord is a multiple of
        // pSize. So mod(coords, 4) is only 0 or 2, which limits the table reads to M[0], M[2],
        // M[8] and M[10].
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
                    "M[15] = 6.;\n" +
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

    /**
     * PixelSize defaults to 60 within 6..320 and roughly sets the number of cells across the
     * width. Saturation defaults to 50 within 0..100.
     */
    companion object {
        @JvmStatic
        private var params = ConfigurationSet(
            mutableListOf(
                ConfigurationSet.Configuration("PixelSize", 60, 6, 320, 16, true),
                ConfigurationSet.Configuration("Saturation", 50, 0, 100, 50, true)
            )
        )
    }
}
