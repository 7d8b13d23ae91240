/*
 * Writes trip records to CSV files in the public Downloads folder and hands those files to other
 * apps. exportToCSV and exportCompleteDataToCSV write a detail table in which each trip can span
 * several rows. exportSummaryToCSV writes one row per trip followed by a block of overall totals.
 * The remaining export methods only choose a period name and delegate to one of these writers.
 * Each writer returns the File it created, which can then be passed to shareFile or
 * openFileLocation, and escapeCsv prepares every quoted text cell.
 */
package com.example.mydaba.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.core.content.FileProvider
import com.example.mydaba.data.entity.TripWithDetails
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ExportUtils {
    /**
     * The file name joins periodName with a timestamp that stops at seconds, so two exports with
     * the same period in the same second get the same name, and the later FileWriter replaces the
     * earlier file.
     */
    fun exportToCSV(
        context: Context,
        tripsWithDetails: List<TripWithDetails>,
        periodName: String = "全部"
    ): File {
        // Cells hold only the calendar day, so start, end, stopover and entry times lose their
        // time of day; one formatter is reused for every row.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(Date())
        val fileName = "大巴记账_${periodName}_${timestamp}.csv"

        val downloadsDir = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS
        )
        // The folder is created when missing so that the FileWriter below can open a file inside
        // it.
        if (!downloadsDir.exists()) {
            downloadsDir.mkdirs()
        }
        val file = File(downloadsDir, fileName)

        // A byte-order mark is written before the header so spreadsheet apps that look for one
        // read the Chinese text as Unicode.
        FileWriter(file).use { writer ->
            writer.write("\uFEFF")

            // The header names 19 columns: 6 trip fields, 2 stopover, 4 income, 4 expense and 3
            // totals; every data row below must write exactly that many fields, with each piece
            // ending in a comma except the last.
            writer.write("出发地,目的地,出发时间,到达时间,乘客数,行程备注,")
            writer.write("途径地点,停留时间,")
            writer.write("收入金额,收入类别,收入日期,收入备注,")
            writer.write("支出金额,支出类别,支出日期,支出备注,")
            writer.write("总收入,总支出,净收益\n")

            tripsWithDetails.forEach { tripWithDetails ->
                val trip = tripWithDetails.trip
                val startTimeStr = dateFormat.format(Date(trip.startTime))
                // A trip with no end time gets an empty quoted cell.
                val endTimeStr = trip.endTime?.let { dateFormat.format(Date(it)) } ?: ""

                // Text cells are quoted and escaped, while passengers is written unquoted; the
                // same prefix repeats on every row of the trip so each row still shows which trip
                // it belongs to.
                val tripRowPrefix = "\"${escapeCsv(trip.departure)}\",\"${escapeCsv(trip.destination)}\",\"$startTimeStr\",\"$endTimeStr\",${trip.passengers},\"${escapeCsv(trip.notes)}\","

                val totalIncome = tripWithDetails.totalIncome
                val totalExpense = tripWithDetails.totalExpense
                val netProfit = tripWithDetails.netProfit

                // Rows per trip equal the longest of the three child lists, with a minimum of 1: 3
                // incomes, 1 expense and no stopovers give 3 rows, and a trip with no entries
                // still gets one.
                val maxRows = maxOf(
                    tripWithDetails.incomes.size,
                    tripWithDetails.expenses.size,
                    tripWithDetails.stopovers.size,
                    1
                )

                // Row i pairs the i-th stopover, income and expense, and any list with i or fewer
                // items fills its columns with empty fields.
                for (i in 0 until maxRows) {
                    writer.write(tripRowPrefix)
                    if (i < tripWithDetails.stopovers.size) {
                        val stopover = tripWithDetails.stopovers[i]
                        val stopTimeStr = dateFormat.format(Date(stopover.stopTime))
                        writer.write("\"${escapeCsv(stopover.location)}\",\"$stopTimeStr\",")
                    } else {
                        // Two empty fields keep the stopover columns aligned.
                        writer.write(",,")
                    }
                    if (i < tripWithDetails.incomes.size) {
                        val income = tripWithDetails.incomes[i]
                        val incomeDateStr = dateFormat.format(Date(income.date))
                        writer.write("${income.amount},\"${escapeCsv(income.category)}\",\"$incomeDateStr\",\"${escapeCsv(income.notes)}\",")
                    } else {
                        // Four empty fields stand in for a missing income.
                        writer.write(",,,,")
                    }
                    if (i < tripWithDetails.expenses.size) {
                        val expense = tripWithDetails.expenses[i]
                        val expenseDateStr = dateFormat.format(Date(expense.date))
                        writer.write("${expense.amount},\"${escapeCsv(expense.category)}\",\"$expenseDateStr\",\"${escapeCsv(expense.notes)}\",")
                    } else {
                        writer.write(",,,,")
                    }
                    // Trip totals go on the first row only, so summing the total columns over the
                    // file counts each trip once; later rows end with three empty fields.
                    if (i == 0) {
                        writer.write("$totalIncome,$totalExpense,$netProfit\n")
                    } else {
                        writer.write(",,\n")
                    }
                }
            }
            // Closing at the end of use flushes the buffered text, also when a write throws.
            // Without it the file can end up empty or cut short.
        }
        return file
    }

    fun exportAllDataToCSV(
        context: Context,
        tripsWithDetails: List<TripWithDetails>
    ): File {
        // Same as calling exportToCSV with its default period name.
        return exportToCSV(context, tripsWithDetails, "全部")
    }

    fun exportTripDataToCSV(
        context: Context,
        tripWithDetails: TripWithDetails
    ): File {
        // The trip id in the period name gives exports of different trips different file names.
        return exportToCSV(
            context,
            listOf(tripWithDetails),
            "行程${tripWithDetails.trip.id}"
        )
    }

    /**
     * Writes the same detailed rows as exportToCSV, but under a fixed file name prefix with no
     * period name, and with headers that call the totals per-trip.
     */
    fun exportCompleteDataToCSV(
        context: Context,
        tripsWithDetails: List<TripWithDetails>
    ): File {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(Date())
        val fileName = "大巴记账完整数据_${timestamp}.csv"

        val downloadsDir = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS
        )
        if (!downloadsDir.exists()) {
            downloadsDir.mkdirs()
        }
        val file = File(downloadsDir, fileName)

        FileWriter(file).use { writer ->
            writer.write("\uFEFF")

            // 每行完整展开
            writer.write("出发地,目的地,出发时间,到达时间,乘客数,行程备注,")
            writer.write("途径地点,停留时间,")
            writer.write("收入金额,收入类别,收入日期,收入备注,")
            writer.write("支出金额,支出类别,支出日期,支出备注,")
            // The totals stay per trip and sit on each trip's first row only; no grand total is
            // written.
            writer.write("行程总收入,行程总支出,行程净收益\n")

            tripsWithDetails.forEach { tripWithDetails ->
                val trip = tripWithDetails.trip
                val startTimeStr = dateFormat.format(Date(trip.startTime))
                val endTimeStr = trip.endTime?.let { dateFormat.format(Date(it)) } ?: ""
                val maxRows = maxOf(
                    tripWithDetails.incomes.size,
                    tripWithDetails.expenses.size,
                    tripWithDetails.stopovers.size,
                    1
                )

                val tripRowPrefix = "\"${escapeCsv(trip.departure)}\",\"${escapeCsv(trip.destination)}\",\"$startTimeStr\",\"$endTimeStr\",${trip.passengers},\"${escapeCsv(trip.notes)}\","

                val totalIncome = tripWithDetails.totalIncome
                val totalExpense = tripWithDetails.totalExpense
                val netProfit = tripWithDetails.netProfit

                for (i in 0 until maxRows) {
                    writer.write(tripRowPrefix)
                    if (i < tripWithDetails.stopovers.size) {
                        val stopover = tripWithDetails.stopovers[i]
                        val stopTimeStr = dateFormat.format(Date(stopover.stopTime))
                        writer.write("\"${escapeCsv(stopover.location)}\",\"$stopTimeStr\",")
                    } else {
                        writer.write(",,")
                    }
                    if (i < tripWithDetails.incomes.size) {
                        val income = tripWithDetails.incomes[i]
                        val incomeDateStr = dateFormat.format(Date(income.date))
                        writer.write("${income.amount},\"${escapeCsv(income.category)}\",\"$incomeDateStr\",\"${escapeCsv(income.notes)}\",")
                    } else {
                        writer.write(",,,,")
                    }
                    if (i < tripWithDetails.expenses.size) {
                        val expense = tripWithDetails.expenses[i]
                        val expenseDateStr = dateFormat.format(Date(expense.date))
                        writer.write("${expense.amount},\"${escapeCsv(expense.category)}\",\"$expenseDateStr\",\"${escapeCsv(expense.notes)}\",")
                    } else {
                        writer.write(",,,,")
                    }
                    if (i == 0) {
                        writer.write("$totalIncome,$totalExpense,$netProfit\n")
                    } else {
                        writer.write(",,\n")
                    }
                }
            }
        }
        return file
    }

    /**
     * Writes one 8-column row per trip, then a blank line and a two-column block of overall
     * counts, sums and averages.
     */
    fun exportSummaryToCSV(
        context: Context,
        tripsWithDetails: List<TripWithDetails>,
        periodName: String = "全部"
    ): File {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(Date())
        val fileName = "大巴记账汇总_${periodName}_${timestamp}.csv"

        val downloadsDir = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS
        )
        if (!downloadsDir.exists()) {
            downloadsDir.mkdirs()
        }
        val file = File(downloadsDir, fileName)

        FileWriter(file).use { writer ->
            writer.write("\uFEFF")

            writer.write("序号,出发地,目的地,出发时间,乘客数,总收入,总支出,净收益\n")

            // index numbers the rows from 1 in list order.
            var index = 1
            tripsWithDetails.forEach { tripWithDetails ->
                val trip = tripWithDetails.trip
                val startTimeStr = dateFormat.format(Date(trip.startTime))

                writer.write("${index},")
                writer.write("\"${escapeCsv(trip.departure)}\",")
                writer.write("\"${escapeCsv(trip.destination)}\",")
                writer.write("\"$startTimeStr\",")
                writer.write("${trip.passengers},")
                writer.write("${tripWithDetails.totalIncome},")
                writer.write("${tripWithDetails.totalExpense},")
                writer.write("${tripWithDetails.netProfit}\n")

                index++
            }

            // The blank line separates the per-trip table from the summary block.
            writer.write("\n")
            writer.write("统计汇总\n")
            writer.write("总行程数,${tripsWithDetails.size}\n")
            writer.write("总收入,${tripsWithDetails.sumOf { it.totalIncome }}\n")
            writer.write("总支出,${tripsWithDetails.sumOf { it.totalExpense }}\n")
            writer.write("总净收益,${tripsWithDetails.sumOf { it.netProfit }}\n")

            // Averages are skipped for an empty list so that nothing is divided by a size of 0;
            // with two trips earning 300 and 500, the average income is 800 / 2 = 400.
            if (tripsWithDetails.isNotEmpty()) {
                writer.write("平均每趟收入,${tripsWithDetails.sumOf { it.totalIncome } / tripsWithDetails.size}\n")
                writer.write("平均每趟支出,${tripsWithDetails.sumOf { it.totalExpense } / tripsWithDetails.size}\n")
                writer.write("平均每趟净收益,${tripsWithDetails.sumOf { it.netProfit } / tripsWithDetails.size}\n")
            }

        }
        return file
    }

    /**
     * Produces the summary CSV from exportSummaryToCSV, with _Excel added to the period name.
     */
    fun exportAllDataToExcel(
        context: Context,
        tripsWithDetails: List<TripWithDetails>
    ): File {
        return exportSummaryToCSV(context, tripsWithDetails, "全部_Excel")
    }

    fun exportTripDataToExcel(
        context: Context,
        tripWithDetails: TripWithDetails
    ): File {
        // Writes the detailed CSV for one trip, with _Excel after the trip id in the file name.
        return exportToCSV(
            context,
            listOf(tripWithDetails),
            "行程${tripWithDetails.trip.id}_Excel"
        )
    }

    fun shareFile(context: Context, file: File) {
        // The authority must match a FileProvider declared for this package whose paths cover the
        // Downloads folder; getUriForFile throws IllegalArgumentException for a file outside those
        // paths.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file
        )

        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/csv"
            putExtra(Intent.EXTRA_STREAM, uri)
            // The grant lets the receiving app read the content URI without its own storage
            // permission.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        context.startActivity(Intent.createChooser(shareIntent, "分享数据"))
    }

    fun openFileLocation(context: Context, file: File) {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            // The first attempt asks the system documents UI to show the Download folder on
            // primary storage, which is the folder the exporters write to.
            setDataAndType(
                Uri.parse("content://com.android.externalstorage.documents/document/primary:Download"),
                "vnd.android.cursor.dir/vnd.android.document"
            )
            // NEW_TASK lets the activity start from a context that is not an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            // If no app accepts that intent, a file-manager style intent is tried next, carrying
            // the folder's absolute path as an extra.
            val fallbackIntent = Intent(Intent.ACTION_VIEW).apply {
                type = "resource/folder"
                val downloadPath = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS
                ).absolutePath
                putExtra("org.openintents.extra.ABSOLUTE_PATH", downloadPath)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            try {
                context.startActivity(fallbackIntent)
            } catch (e2: Exception) {
                // As a last resort the file itself is offered through the share chooser, which is
                // the only place file is used.
                shareFile(context, file)
            }
        }
    }

    /** Doubles the double quotes in a quoted cell, so quotes and line breaks stay inside it. */
    private fun escapeCsv(text: String) = text.replace("\"", "\"\"")

    fun getExportPathDescription(): String {
        // Describes the same Downloads folder that the export methods write to.
        return "文件保存在：手机存储/Download/\n可在文件管理器的下载目录中找到"
    }
}
