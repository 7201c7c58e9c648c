/*
 * Chooses the EGL config for the GLSurfaceView, aiming for 24-bit depth with an 8-bit stencil and
 * lowering the depth request to 16 and then 8 when nothing matches. If a match exists and the GPU
 * name from MainFragment is null or none of the three listed PowerVR names, it returns the first
 * matching config. Otherwise it walks the device's full config list, logging each one, and picks a
 * config by its depth and stencil.
 */
package jp.daldabex;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class MainChooser implements GLSurfaceView.EGLConfigChooser {

    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {

        int[] attribList = new int[]{
                EGL10.EGL_DEPTH_SIZE, 24,
                EGL10.EGL_STENCIL_SIZE, 8,
                EGL10.EGL_NONE
        };
        int configNum[] = new int[1];

        // With a null array, eglChooseConfig only writes the match count, which decides whether
        // the depth request must be lowered.
        egl.eglChooseConfig(display, attribList, null, 0, configNum);

        // If there is not the configuration, the setup is lessened
        if (configNum[0] < 1) {
            // Index 1 holds the value after EGL_DEPTH_SIZE; the stencil request stays at 8 in all
            // three tries.
            attribList[1] = 16;
            egl.eglChooseConfig(display, attribList, null, 0, configNum);
            if (configNum[0] < 1) {
                attribList[1] = 8;
                egl.eglChooseConfig(display, attribList, null, 0, configNum);
            }
        }


        String mGpuName = MainFragment.mGpuName;
        if (configNum[0] >= 1 &&
                ((mGpuName == null) ||
                        ((mGpuName != null) && !mGpuName.equalsIgnoreCase("PowerVR SGX 540")) &&
                        ((mGpuName != null) && !mGpuName.equalsIgnoreCase("PowerVR SGX 544MP")) &&
                        ((mGpuName != null) && !mGpuName.equalsIgnoreCase("PowerVR Rogue Hood"))
                )) {

            EGLConfig[] config = new EGLConfig[configNum[0]];
            // This second query, with a sized array, fetches the matches themselves.
            egl.eglChooseConfig(display, attribList, config, config.length, configNum);
            return config[0];

        } else {
            // Listed GPUs or no matching config: pick one from all available configs
            EGLConfig[] config = new EGLConfig[100];
            int[] numConfig = new int[100];
            // At most 100 configs are read; unused slots stay null and end the loop below.
            egl.eglGetConfigs(display, config, 100, numConfig);
            int stencil = -1;
            for (int i = 0; i < config.length; i++) {
                int[] value = new int[1];
                if (config[i] == null) {
                    break;
                }
                egl.eglGetConfigAttrib(display, config[i], EGL10.EGL_DEPTH_SIZE, value);
                // attribList serves here only as scratch space for this config's depth and
                // stencil.
                attribList[1] = value[0];
                egl.eglGetConfigAttrib(display, config[i], EGL10.EGL_STENCIL_SIZE, value);
                attribList[3] = value[0];
                if (attribList[3] > 0) {
                    // Overwritten on each hit, so it ends up holding the last config with any
                    // stencil.
                    stencil = i;
                }
                DebugLog.w("OpenGL", "Config[" + i + "]:DEPTH=" + attribList[1] + ":STENCIL=" + attribList[3]);
                // First preference is a depth between 1 and 23 together with a stencil buffer,
                // returned at once.
                if (attribList[1] > 0 && attribList[1] < 24) {
                    if (attribList[3] > 0) {
                        return config[i];
                    }
                }
            }

            if (stencil >= 0) {
                DebugLog.w("OpenGL", "Use [" + stencil + "]");
                return config[stencil];
            } else {
                DebugLog.w("OpenGL", "STENCIL Can not Use");
            }

            // Falls back to the first config when none has a stencil buffer.
            return config[0];
        }
    }
}
