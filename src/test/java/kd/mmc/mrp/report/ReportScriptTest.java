package kd.mmc.mrp.report;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.host.Host;
import kd.bos.report.ReportList;

/**
 * Drives the host as the runner does, on a data file of examples/, and reads what it shows.
 */
public abstract class ReportScriptTest {

    protected Host host;

    protected void start(String dataFile) {
        host = new Host(null, Paths.get("examples"));
        run("load " + dataFile);
    }

    /** Runs script lines; none may show an error. */
    protected void run(String... lines) {
        for (String line : lines) {
            host.exec(line);
        }
        assertFalse(host.getScreen().stream().anyMatch(s -> s.startsWith("error")), String.join("\n", host.getScreen()));
    }

    protected boolean shown(String line) {
        return host.getScreen().contains(line);
    }

    protected List<String> column(String list, String field) {
        ReportList reportList = host.current().getControl(list);
        return reportList.getRows().stream().map(r -> Host.text(r.get(field))).collect(Collectors.toList());
    }
}
