/* Stand-in for the host platform: hands out the one in-memory report cache of this process. */
package kd.bos.entity.report;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReportCacheManager {

    private static final ReportCacheManager INSTANCE = new ReportCacheManager();

    private final IReportCache cache = new IReportCache() {
        private final Map<String, Integer> progress = new ConcurrentHashMap<>();
        private final Map<String, ReportTaskResult> results = new ConcurrentHashMap<>();
        private final Map<String, ReportTaskParam> params = new ConcurrentHashMap<>();
        private final Map<String, ReportQueryParam> queryParams = new ConcurrentHashMap<>();

        @Override
        public ReportQueryParam getReportQueryParam(String pageId) {
            return queryParams.computeIfAbsent(pageId, p -> new ReportQueryParam());
        }

        @Override
        public void setReportQueryParam(String pageId, ReportQueryParam param) {
            queryParams.put(pageId, param);
        }

        @Override
        public void setReportTaskParam(String pageId, String listKey, ReportTaskParam param) {
            params.put(pageId + "/" + listKey, param);
        }

        @Override
        public ReportTaskParam getReportTaskParam(String pageId, String listKey) {
            return params.get(pageId + "/" + listKey);
        }

        @Override
        public void clear(String pageId, String listKey) {
            params.remove(pageId + "/" + listKey);
            results.remove(pageId + "/" + listKey);
        }

        @Override
        public void setProgress(String pageId, int value) {
            progress.put(pageId, value);
        }

        @Override
        public int getProgress(String pageId) {
            return progress.getOrDefault(pageId, 0);
        }

        @Override
        public ReportTaskResult getReportTaskResult(String pageId, String listKey) {
            return results.get(pageId + "/" + listKey);
        }

        @Override
        public void setReportTaskResult(String pageId, String listKey, ReportTaskResult result) {
            if (result == null) {
                results.remove(pageId + "/" + listKey);
            } else {
                results.put(pageId + "/" + listKey, result);
            }
        }
    };

    public static ReportCacheManager getInstance() {
        return INSTANCE;
    }

    public IReportCache getCache() {
        return cache;
    }
}
