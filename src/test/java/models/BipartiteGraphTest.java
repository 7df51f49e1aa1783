/*
 * Checks BipartiteGraph's random matching over fifty calls on a small graph with three left and
 * two right vertices.
 */
package models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class BipartiteGraphTest {

	@Test
	void randomMatchingIsMaximumAndVaries() {
		// Left 0-2, right 3-4: a maximum matching has two edges, and there are several.
		int[][] edges = { { 0, 3 }, { 0, 4 }, { 1, 3 }, { 1, 4 }, { 2, 4 } };
		BipartiteGraph graph = new BipartiteGraph(3, 2, edges.length);
		Set<String> edgeSet = new HashSet<>();
		for (int[] e : edges) {
			graph.addEdge(e[0], e[1]);
			edgeSet.add(e[0] + "-" + e[1]);
		}

		Set<List<Integer>> seen = new HashSet<>();
		for (int call = 0; call < 50; call++) {
			// The list maps each vertex to its partner or to UNMATCHED. Each matched left vertex
			// must point along an edge to a partner that points back, and both right vertices must
			// be matched.
			List<Integer> matching = graph.getRandomMatching();
			int matched = 0;
			for (int l = 0; l < 3; l++) {
				int r = matching.get(l);
				if (r != BipartiteGraph.UNMATCHED) {
					assertEquals(l, matching.get(r));
					assertTrue(edgeSet.contains(l + "-" + r));
					matched++;
				}
			}
			assertEquals(2, matched);
			assertEquals(2, matching.subList(3, 5).stream().filter(r -> r != BipartiteGraph.UNMATCHED).count());
			seen.add(List.copyOf(matching));
		}
		// More than one distinct matching across fifty calls shows that the choice varies.
		assertTrue(seen.size() > 1);
	}
}
