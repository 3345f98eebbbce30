/*
 * Reports free and total bytes of the data partition through StatFs. isMemoryCritical turns those
 * two figures into a used fraction and compares it with a threshold. formatSize renders a byte
 * count in 1024-based units.
 */
package app.util

import android.os.Environment
import android.os.StatFs
import android.util.Log

abstract class Storage {

    companion object StorageHelper {

        /**
         * Measures the filesystem holding Environment.getDataDirectory(). Both factors are Long,
         * so 4096-byte blocks times 1,000,000 blocks gives 4,096,000,000 without Int overflow.
         */
        fun getInternalAvailableSpace(): Long {
            val stat = StatFs(Environment.getDataDirectory().absolutePath)
            val availableData = stat.blockSizeLong * stat.availableBlocksLong
            return availableData
        }

        fun getInternalTotalSpace(): Long {
            val stat = StatFs(Environment.getDataDirectory().absolutePath)
            val totalData = stat.blockSizeLong * stat.blockCountLong
            return totalData
        }

        fun isMemoryCritical(compfactor: Float): Boolean {
            val availableSpace = getInternalAvailableSpace()
            val totalSpace = getInternalTotalSpace()
            Log.d("ACME-DISK", ">>> availableSpace $availableSpace")
            Log.d("ACME-DISK", ">>> totalSpace $totalSpace")
            // This gives the used fraction: 20 GB free of 64 GB yields 1-0.3125=0.6875, which
            // counts as critical for a compfactor of 0.6. Dividing by a Float avoids Long integer
            // division, which would yield 0.
            val result = 1f - availableSpace / totalSpace.toFloat()
            Log.d("ACME-DISK", ">>> result $result")
            return result > compfactor
        }

        /**
         * Picks the largest 1024-based unit not above size: 1536 falls in 1024..1048575 and prints
         * "1.50 Kb", with the decimal separator taken from the default locale.
         */
        fun formatSize(size: Long): String {
            return if (size < 1024)
                // Negative sizes also land in this branch.
                String.format("%.2f", size.toDouble()) + " byte(s)"
            else if (size in 1024..(1024*1024 -1))
                String.format("%.2f", size.toDouble()/1024) + " Kb"
            else if (size in (1024*1024)..((1024*1024*1024) -1))
                String.format("%.2f", size.toDouble()/(1024*1024)) + " Mb"
            else if (size in (1024*1024*1024)..((1024.toLong()*1024.toLong()*1024.toLong()*1024.toLong()) -1))
                String.format("%.2f", size.toDouble()/(1024*1024*1024)) + " Gb"
            else if (size in (1024.toLong()*1024.toLong()*1024.toLong()*1024.toLong())..((1024.toLong()*1024.toLong()*1024.toLong()*1024.toLong()*1024.toLong()) -1))
                String.format("%.2f", size.toDouble()/(1024.toLong()*1024.toLong()*1024.toLong()*1024.toLong())) + " Tb"
            else if (size in (1024.toLong()*1024.toLong()*1024.toLong()*1024.toLong()*1024.toLong())..((1024.toLong()*1024.toLong()*1024.toLong()*1024.toLong()*1024.toLong()*1024.toLong()) -1))
                String.format("%.2f", size.toDouble()/(1024.toLong()*1024.toLong()*1024.toLong()*1024.toLong()*1024.toLong())) + " Pb"
            else if (size >= (1024.toLong()*1024.toLong()*1024.toLong()*1024.toLong()*1024.toLong()*1024.toLong()))
                String.format("%.2f", size.toDouble()/(1024.toLong()*1024.toLong()*1024.toLong()*1024.toLong()*1024.toLong()*1024.toLong())) + " Eb"
            else
                "???"
        }

    }
}
