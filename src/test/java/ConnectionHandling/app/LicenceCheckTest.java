/*
 * Posts to each licence-checked endpoint of the running application and expects the fixed refusal
 * text from each one. The persstam row binds APP00001 to employee 1 with atm '1', so the refusal
 * is expected even for a known app. Two refusal spellings occur, depending on the endpoint, and
 * bodies with and without a closing tab must get the same answer.
 */
package ConnectionHandling.app;

import static ConnectionHandling.TestApp.clear;
import static ConnectionHandling.TestApp.post;
import static ConnectionHandling.TestApp.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** With the shipped schema (no licence row) every licence-checked function says it is not supported. */
class LicenceCheckTest {

    @Test
    void licenceCheckedFunctionsAreNotSupported() throws Exception {
        // lctmp is emptied as well, so no leftover row from another test makes a function look
        // supported.
        clear("persstam", "lctmp");
        sql("insert into persstam (filenr, appid, atm, name) values ('1', 'APP00001', '1', 'Max Muster')");
        String[][] calls = {
            {"/GetCostCenters", "APP00001\tA\t", "<not support function>"},
            {"/GetOpenProjects", "APP00001\tA\t", "<not support function>"},
            {"/GetWorks", "APP00001\tA\t", "<not support function>"},
            {"/GetEmplStatus", "APP00001\t0\t", "<not support function>"},
            {"/GetRequestCodes?SN=MACTELAPP00001", "", "<not support function>"},
            {"/GetRequestStatus", "APP00001\t0\t", "<not supported function>"},
            {"/GetRequestsToManage", "APP00001\t0\t", "<not supported function>"},
            {"/CorrRequest?SN=MACTELAPP00001&type=Absence", "1\t1\t" + "20261228\t20261230\t4\tSki\r\n", "<not support function>"},
            {"/ManageRequest", "APP00001\t1\t0\t", "<not supported function>"},
            // the app's plain bodies, without a closing tab
            {"/GetEmplStatus", "APP00001\t1", "<not support function>"},
            {"/GetRequestStatus", "APP00001\t1", "<not supported function>"},
            {"/GetRequestsToManage", "APP00001\t0", "<not supported function>"},
            {"/ManageRequest", "APP00001\t1\t0", "<not supported function>"},
            {"/ManageRequest", "APP00001\t1", "<not supported function>"}};
        for (String[] call : calls) {
            // trim drops the line ending of the answer. The path serves as the failure message, so
            // the repeated paths share one message.
            assertEquals(call[2], post(call[0], call[1]).trim(), call[0]);
        }
    }
}
