package models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An undirected graph on the vertices 0 to V-1, stored as adjacency lists.
 */
public class UndirectedGraph {

	protected int V;
	/**
	 * The number of edges the graph is declared with; the edges themselves come from addEdge.
	 */
	protected int E;
	protected List<List<Integer>> adjacencyList;

	public UndirectedGraph(int V) {
		this(V, 0);
	}

	public UndirectedGraph(int V, int E) {
		this.V = V;
		this.E = E;
		adjacencyList = new ArrayList<List<Integer>>(V);
		for (int v = 0; v < V; v++) {
			adjacencyList.add(new ArrayList<Integer>());
		}
	}

	public void addEdge(int v, int w) {
		adjacencyList.get(v).add(w);
		adjacencyList.get(w).add(v);
	}

	public void shuffleAdjacencyListAll() {
		for (List<Integer> adjacent : adjacencyList) {
			Collections.shuffle(adjacent);
		}
	}
}
