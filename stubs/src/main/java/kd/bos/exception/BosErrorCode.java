/* Stand-in for the host platform: the platform's error codes that the module raises. */
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode reportHeadEmpty = new ErrorCode("reportHeadEmpty", "报表表头为空。");
}
