// Stand-in for IceLink's CandidateMode: Early raises the local candidate before the offer/answer
// callbacks, Late after them.
package fm.icelink;

public enum CandidateMode {
    Early, Late
}
