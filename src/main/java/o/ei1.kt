/*
 * Raw resource ids of the four bundled tones, in the order fallbackRawRes() uses.
 */
package o

import com.selvefen.cailingringdaily.R

object ei1 {
    const val a = R.raw.ring_01
    const val b = R.raw.ring_02
    const val c = R.raw.ring_03
    const val d = R.raw.ring_04
}
