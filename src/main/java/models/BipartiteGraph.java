/*
 * Builds a random matching by augmenting-path search. getRandomMatching resets the shared matching
 * and visited lists, shuffles the adjacency lists and the order of vertices 0 to L-1, then calls
 * match on each one still unmatched. match searches depth-first and rematches partners
 * recursively.
 */
package models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An undirected bipartite graph.
 */
public class BipartiteGraph extends UndirectedGraph {

	public static final int UNMATCHED = -1;
	public static final int MATCHED = 1;
	public static final int UNVISITED = 0;
	public static final int VISITED = 1;

	protected int L;
	protected int R;

	protected List<Integer> matching;
	protected List<Integer> visited;

	public BipartiteGraph(int L, int R) {
		super(L + R);
		this.L = L;
		this.R = R;
	}

	public BipartiteGraph(int L, int R, int E) {
		super(L + R, E);
		this.L = L;
		this.R = R;
	}

	/**
	 * Searches for an augmenting path starting at l and applies it to the matching.
	 */
	private int match(int l) {

		// Each vertex is expanded at most once per search, which prevents endless recursion around
		// cycles.
		if (visited.get(l) == VISITED) {
			return UNMATCHED;
		}

		visited.set(l, VISITED);

		for (int r : adjacencyList.get(l)) {

			int matchR = matching.get(r);
			// r is taken if it is free, or if its current partner can move to another neighbour
			// and so free r.
			if (matchR == UNMATCHED || match(matchR) == MATCHED) {
				matching.set(r, l);
				matching.set(l, r);
				return MATCHED;
			}
		}

		return UNMATCHED;
	}

	public List<Integer> getRandomMatching() {

		matching = new ArrayList<Integer>(V);
		visited = new ArrayList<Integer>(V);

		for (int v = 0; v < V; v++) {
			matching.add(UNMATCHED);
		}
		for (int v = 0; v < V; v++) {
			visited.add(UNVISITED);
		}

		super.shuffleAdjacencyListAll();

		ArrayList<Integer> lList = new ArrayList<Integer>();
		for (int l = 0; l < L; l++) {
			lList.add(l);
		}
		Collections.shuffle(lList);
		for (int i = 0; i < L; i++) {

			int l = lList.get(i);
			if (matching.get(l) == UNMATCHED) {

				// Clearing the marks before every search keeps earlier failed searches from
				// blocking this one.
				for (int v = 0; v < V; v++) {
					visited.set(v, UNVISITED);
				}

				match(l);
			}
		}

		return matching;
	}
}
