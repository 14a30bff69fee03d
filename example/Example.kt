// The caller's part, played here: what the cash-register program does with the module.

import com.talvilia.dataanalysis.dataAnalysisDatabaseScopeCancel
import com.talvilia.dataanalysis.getDataAnalysisDbScope
import com.talvilia.dataanalysis.utils.BuriedPointDataUtil
import java.util.Date
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/**
 * Configures first, so every event that follows carries the user, serial number, shop and version
 * given here.
 */
fun main() {
    runBlocking {
        BuriedPointDataUtil.initBuriedPointConfig("user-1001", "SN-0001", "shop-42", "3.2.0")
        BuriedPointDataUtil.reportPrintTaskEnqueue("print-1", offlineMode = true)
        // The completion is sent with the offline mode given to the enqueue of the same print id,
        // so the enqueue goes first.
        BuriedPointDataUtil.reportPrintTaskCompleted("print-1")
        val properties = JSONObject().put("order_id", "order-7").put("amount", 12.5).put("paid_at", Date())
        BuriedPointDataUtil.trackEvent("OrderPaid", properties)
        // trackEvent returns before the insert: wait for the analysis scope's work.
        getDataAnalysisDbScope().coroutineContext.job.children.forEach { it.join() }
    }
    // Cancelling waits for running scope work, and any later launch in the scope is cancelled
    // without running.
    dataAnalysisDatabaseScopeCancel()
}
