/** Real drawing: Glide decodes the splash GIF and plays it to its end only with native graphics. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.selmevel.rainonleaves;

import org.robolectric.annotation.GraphicsMode;
