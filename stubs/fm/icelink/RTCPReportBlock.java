// Stand-in for IceLink's RTCPReportBlock: loss seen by a receiver (fraction since its last report,
// cumulative count).
package fm.icelink;

public class RTCPReportBlock {
    private final double percentLost;
    private final int cumulativeNumberOfPacketsLost;

    public RTCPReportBlock(double percentLost, int cumulativeNumberOfPacketsLost) {
        this.percentLost = percentLost;
        this.cumulativeNumberOfPacketsLost = cumulativeNumberOfPacketsLost;
    }

    public double getPercentLost() {
        return percentLost;
    }

    public int getCumulativeNumberOfPacketsLost() {
        return cumulativeNumberOfPacketsLost;
    }
}
