/*
 * Runs a background thread that computes up to maxRoutes alternative routes between fromIndex and
 * toIndex over AppState.nodes and AppState.links. Setters change the indices under lock and notify
 * the thread, which also wakes every 10 seconds. It recomputes when the station pair or the map
 * changed, then fills routeLists, routeCounts and routeTimes and sets ready. Each search runs
 * Dijkstra over an undirected adjacency graph: once with a large line-change penalty and once
 * without, then alternatives are found by removing one edge of a previous path. Results are sorted
 * by line changes, then by minutes.
 */
package unnamed;

import java.util.Vector;

import ru.yandex.metro.App;

public final class RouteFinder implements Runnable
{
	/**
	 * Holds the edge array of each node. buildGraph rebuilds it, and findAlternative removes edges
	 * from it, so it may not match the full link set.
	 */
	private Edge[][] adjacency;
	private int fromIndex;
	private int toIndex;
	/**
	 * The pair that was last computed. A value of -1 forces the next wake-up to recompute.
	 */
	private int lastFromIndex;
	private int lastToIndex;
	/**
	 * The number of unvisited nodes left in the current Dijkstra run.
	 */
	private int remaining;
	private int[] distances;
	private int[] previous;
	private boolean[] visited;
	/**
	 * These three arrays run in parallel and have length maxRoutes. A null entry in routeLists
	 * marks an empty slot.
	 */
	private Vector[] routeLists;
	private int[] routeCounts;
	private int[] routeTimes;
	private int extra;
	private int maxRoutes;
	private int maxTransfers;
	/**
	 * Marked volatile because other threads read it without taking lock.
	 */
	private volatile boolean ready;
	private final Object lock;
	/**
	 * The map id that the last result was computed for.
	 */
	private int networkVersion;
	private static RouteFinder instance;
	private boolean dirty;
	private boolean allowTransfers;
	private static final Object instanceLock;

	private RouteFinder()
	{
		this.lock = new Object();
		// maxRoutes is 0 before resetState runs, so the arrays stay empty until setMaxRoutes or
		// setMaxTransfers gives a size.
		this.maxRoutes = 0;
		this.maxTransfers = 3;
		this.dirty = false;
		this.allowTransfers = false;
		resetState();
		this.networkVersion = AppState.getCurrentMap();
	}

	/**
	 * The first call creates the instance and starts its worker thread. Later calls return the
	 * same object.
	 */
	public static synchronized RouteFinder getInstance()
	{
		synchronized (RouteFinder.instanceLock)
		{
			if (RouteFinder.instance == null)
			{
				RouteFinder.instance = new RouteFinder();
				new Thread(RouteFinder.instance).start();
			}
			return RouteFinder.instance;
		}
	}

	public final void markDirty()
	{
		this.dirty = true;
	}

	/**
	 * Counts the non-null route slots. Returns 0 while a computation is pending.
	 */
	public final int countRoutes()
	{
		if (this.ready)
		{
			final int length = this.routeLists.length;
			int count = 0;
			for (int i = 0; i < length; ++i)
			{
				if (this.routeLists[i] != null)
				{
					++count;
				}
			}
			return count;
		}
		return 0;
	}

	public final void setAllowTransfers(final boolean allowTransfers)
	{
		this.allowTransfers = allowTransfers;
	}

	private void resetState()
	{
		this.ready = false;
		this.lastFromIndex = -1;
		this.fromIndex = -1;
		this.lastToIndex = -1;
		this.toIndex = -1;
		this.resetArrays();
	}

	private void resetArrays()
	{
		this.routeLists = new Vector[this.maxRoutes];
		this.routeTimes = new int[this.maxRoutes];
		this.routeCounts = new int[this.maxRoutes];
	}

	public final Vector[] getRouteLists()
	{
		return this.routeLists;
	}

	public final int[] getRouteTimes()
	{
		return this.routeTimes;
	}

	public final int[] getRouteCounts()
	{
		return this.routeCounts;
	}

	/**
	 * Folds each node index in path order through CharUtil.hash, starting from a fixed seed. A
	 * null list returns the seed unchanged.
	 */
	private static int routeHash(final Vector list)
	{
		int hash = 1315423911;
		if (list != null)
		{
			for (int i = 0; i < list.size(); ++i)
			{
				hash = CharUtil.hash(hash, ((Integer) list.elementAt(i)).intValue());
			}
		}
		return hash;
	}

	/**
	 * Returns the hash of the first non-null slot, or 0. findRouteIndex takes such a hash and
	 * returns the slot with an equal path hash, or -1.
	 */
	public final int getFirstRouteHash()
	{
		int hash = 0;
		if (this.ready && this.countRoutes() > 0)
		{
			final int length = this.routeLists.length;
			for (int i = 0; i < length; ++i)
			{
				Vector list;
				if ((list = this.routeLists[i]) != null)
				{
					hash = routeHash(list);
					break;
				}
			}
		}
		return hash;
	}

	public final int findRouteIndex(final int targetHash)
	{
		if (this.ready && this.countRoutes() > 0)
		{
			final int length = this.routeLists.length;
			for (int i = 0; i < length; ++i)
			{
				if (targetHash == routeHash(this.routeLists[i]))
				{
					return i;
				}
			}
		}
		return -1;
	}

	@Override
	public final void run()
	{
		// The whole pass holds lock, and lock.wait releases it while the thread sleeps.
		while (!App.finished)
		{
			try
			{
				synchronized (this.lock)
				{
					if (AppState.isLoaded(AppState.getCurrentMap()))
					{
						// When the map changes, the last pair is cleared, so the same indices are
						// computed again on the new map.
						if (AppState.getCurrentMap() != this.networkVersion)
						{
							this.networkVersion = AppState.getCurrentMap();
							this.lastFromIndex = -1;
							this.lastToIndex = -1;
						}
						// Both indices must be set, and the pair must differ from the one last
						// computed.
						if (this.fromIndex != -1 && this.toIndex != -1 && (this.fromIndex != this.lastFromIndex || this.toIndex != this.lastToIndex))
						{
							try
							{
								final RouteFinder routeFinder = this;
								routeFinder.extra = 0;
								routeFinder.resetArrays();
								// a high transfer cost favours routes with fewer line changes
								final Route fewTransfers = routeFinder.findRoute(3000, true);
								final Route fastest = routeFinder.findRoute(0, true);
								final Vector<Route> candidates = new Vector<Route>();
								// candidates is still empty here, so this only checks that the
								// few-transfer route is within the time limits of the fastest
								// route.
								if (isAcceptable(fewTransfers, fastest, candidates))
								{
									candidates.addElement(fewTransfers);
								}
								if (candidates.size() < routeFinder.maxRoutes && !isDuplicate(fastest, candidates))
								{
									candidates.addElement(fastest);
								}
								Route path = fastest;
								boolean retried = false;
								// Each alternative that is accepted removes one edge from the
								// graph for good, so each search builds on the previous one. On
								// the first failure the graph is rebuilt with every edge, the
								// limit is raised by 10, and the search restarts from the fastest
								// route in relaxed mode, which does not check duplicates. That is
								// why duplicates are removed afterwards.
								while (candidates.size() < routeFinder.maxRoutes)
								{
									Route alternative;
									if ((alternative = routeFinder.findAlternative(path, fastest, candidates, retried)) != null)
									{
										candidates.addElement(alternative);
										path = alternative;
									}
									else
									{
										if (retried)
										{
											break;
										}
										// second pass on a fresh graph with a looser candidate limit
										routeFinder.buildGraph(0);
										routeFinder.maxRoutes += 10;
										path = fastest;
										retried = true;
									}
								}
								Vector finalRoutes;
								if (retried)
								{
									// The raised limit is undone, and duplicates are dropped by
									// path hash, keeping the first copy of each.
									routeFinder.maxRoutes -= 10;
									finalRoutes = new Vector<Route>();
									for (int i = 0; i < candidates.size(); ++i)
									{
										Route route;
										if (!isDuplicate(route = (Route) candidates.elementAt(i), finalRoutes))
										{
											finalRoutes.addElement(route);
										}
									}
								}
								else
								{
									finalRoutes = candidates;
								}
								// insertion sort by line changes, then by travel time
								for (int i = 0; i < finalRoutes.size(); ++i)
								{
									for (int j = i; j > 0; --j)
									{
										final int diff = ((Route) finalRoutes.elementAt(j - 1)).transfers - ((Route) finalRoutes.elementAt(j)).transfers;
										// The insertion sort is stable: it stops when the earlier
										// route has fewer changes, or the same changes and no more
										// minutes. For example, (1 change, 20 min), (0 changes, 30
										// min) becomes (0, 30), (1, 20).
										if (diff == 0 ? ((Route) finalRoutes.elementAt(j - 1)).minutes <= ((Route) finalRoutes.elementAt(j)).minutes : diff <= 0)
										{
											break;
										}
										final Object element = finalRoutes.elementAt(j);
										finalRoutes.setElementAt(finalRoutes.elementAt(j - 1), j);
										finalRoutes.setElementAt(element, j - 1);
									}
								}
								// The second pass may leave more routes than maxRoutes; the best
								// ones fill the arrays.
								for (int i = 0; i < finalRoutes.size() && i < routeFinder.routeLists.length; ++i)
								{
									final Route route = (Route) finalRoutes.elementAt(i);
									routeFinder.routeLists[i] = route.path;
									routeFinder.routeCounts[i] = route.transfers;
									routeFinder.routeTimes[i] = route.minutes;
								}
								final int size = finalRoutes.size();
								// Slots past the found routes are cleared, so countRoutes sees
								// only this result.
								for (int i = size; i < routeFinder.routeLists.length; ++i)
								{
									routeFinder.routeLists[i] = null;
								}
							}
							catch (Exception ignored)
							{
							}
							// The pair is recorded and ready is set even when the computation
							// threw, so it is not retried until an index or the map changes.
							this.lastToIndex = this.toIndex;
							this.lastFromIndex = this.fromIndex;
							this.ready = true;
							// Event 1 fires only if markDirty was not called since the last
							// computation. The flag is cleared either way.
							if (!this.dirty)
							{
								CharUtil.fireEvent(1);
							}
							this.dirty = false;
						}
					}
					// The 10-second timeout also picks up map loads that happen without a notify.
					this.lock.wait(10000L);
				}
			}
			catch (Exception ignored)
			{
			}
			catch (Error ignored)
			{
			}
		}
	}

	/**
	 * Runs Dijkstra from each start node and keeps the cheapest path to the target. With
	 * allowTransfers, the start node's and target node's MapNode.transfers entries act as extra
	 * starts and targets. rebuild is false when findAlternative must keep its edited graph. If the
	 * target is unreachable, the returned Route has a null path and cost 99999.
	 */
	private Route findRoute(final int transferCost, final boolean rebuild)
	{
		Vector bestPath = null;
		int bestTransfers = Integer.MAX_VALUE;
		int bestMinutes = Integer.MAX_VALUE;
		int bestCost = Integer.MAX_VALUE;
		final int[] single = {this.fromIndex};
		int[] interchanges;
		int[] starts;
		if (this.allowTransfers && (interchanges = ((MapNode) AppState.nodes.elementAt(this.fromIndex)).transfers) != null)
		{
			(starts = new int[interchanges.length + 1])[0] = this.fromIndex;
			System.arraycopy(interchanges, 0, starts, 1, interchanges.length);
		}
		else
		{
			starts = single;
		}
		if (rebuild)
		{
			this.buildGraph(transferCost);
		}
		for (int i = 0; i < starts.length; ++i)
		{
			final int start = starts[i];
			final RouteFinder routeFinder = this;
			routeFinder.distances = new int[routeFinder.adjacency.length];
			routeFinder.previous = new int[routeFinder.adjacency.length];
			routeFinder.visited = new boolean[routeFinder.adjacency.length];
			for (int j = 0; j < routeFinder.adjacency.length; ++j)
			{
				routeFinder.distances[j] = 99999;
				routeFinder.previous[j] = -1;
			}
			routeFinder.distances[start] = 0;
			routeFinder.remaining = routeFinder.adjacency.length;
			// Dijkstra's shortest paths from the start node
			while (this.remaining != 0)
			{
				final int[] distances = this.distances;
				final boolean[] visited = this.visited;
				int nearest = -1;
				int nearestDistance = 99999;
				for (int j = 0; j < distances.length; ++j)
				{
					if (!visited[j] && distances[j] < nearestDistance)
					{
						nearest = j;
						nearestDistance = distances[j];
					}
				}
				if (nearest == -1)
				{
					break;
				}
				for (int length = this.adjacency[nearest].length, j = 0; j < length; ++j)
				{
					final Edge edge = this.adjacency[nearest][j];
					final int distance = this.distances[nearest] + edge.cost;
					if (distance < this.distances[edge.target])
					{
						this.distances[edge.target] = distance;
						this.previous[edge.target] = nearest;
					}
				}
				this.visited[nearest] = true;
				--this.remaining;
			}
			Vector path = null;
			int transfers = Integer.MAX_VALUE;
			int minutes = Integer.MAX_VALUE;
			if (this.distances[this.toIndex] != 99999)
			{
				transfers = countLineChanges(path = this.buildPath(starts[i], this.toIndex), new int[1]);
				// Removes the line-change penalty and rounds to the nearest sixtieth. For example,
				// cost 4000 with one change at 3000 gives (1000 + 30) / 60 = 17.
				minutes = (this.distances[this.toIndex] - transfers * transferCost + 30) / 60;
			}
			if (this.distances[this.toIndex] < bestCost)
			{
				bestPath = path;
				bestTransfers = transfers;
				bestMinutes = minutes;
				bestCost = this.distances[this.toIndex];
			}
			if (this.allowTransfers)
			{
				final int[] targetInterchanges = ((MapNode) AppState.nodes.elementAt(this.toIndex)).transfers;
				final int[] singleTarget = {this.toIndex};
				int[] targets;
				if (targetInterchanges != null)
				{
					(targets = new int[targetInterchanges.length + 1])[0] = this.toIndex;
					System.arraycopy(targetInterchanges, 0, targets, 1, targetInterchanges.length);
				}
				else
				{
					targets = singleTarget;
				}
				for (int j = 1; j < targets.length; ++j)
				{
					if (this.distances[targets[j]] != 99999)
					{
						final Vector altPath = this.buildPath(starts[i], targets[j]);
						final int altTransfers = countLineChanges(altPath, new int[1]);
						final int altMinutes = (this.distances[targets[j]] - altTransfers * transferCost + 30) / 60;
						final int altCost = this.distances[targets[j]];
						// For an alternative target with equal cost, the path with fewer line
						// changes wins.
						if (altCost < bestCost || (altCost == bestCost && altTransfers < bestTransfers))
						{
							bestPath = altPath;
							bestTransfers = altTransfers;
							bestMinutes = altMinutes;
							bestCost = altCost;
						}
					}
				}
			}
		}
		return new Route(bestPath, bestTransfers, bestMinutes, bestCost);
	}

	/**
	 * Removes each edge of base from both sides in turn, searches the edited graph, and keeps the
	 * cheapest acceptable route. A route with line changes is kept only if no two changes are back
	 * to back. The adjacency rows are restored from copies, because removeEdge sets entries of the
	 * original rows to null. The winning edge is then removed for good. Paths run from the target
	 * back to the start; relaxed mode goes forward, skips the last edge and does not check for
	 * duplicates.
	 */
	private Route findAlternative(final Route base, final Route reference, final Vector existing, final boolean relaxed)
	{
		int bestCost = 99999;
		Route best = null;
		int removedFrom = -1;
		int removedTo = -1;
		if (relaxed)
		{
			for (int i = 0; i < base.path.size() - 2; ++i)
			{
				final int from = (int) base.path.elementAt(i);
				final int to = (int) base.path.elementAt(i + 1);
				final Edge[] savedFrom = copyEdges(this.adjacency[from]);
				final Edge[] savedTo = copyEdges(this.adjacency[to]);
				this.removeEdge(from, to);
				final Route candidate;
				if ((candidate = this.findRoute(0, false)).cost < bestCost && isAcceptable(candidate, reference, (Vector) null) && (candidate.transfers <= 0 || countRouteChanges(candidate) == 0))
				{
					best = candidate;
					bestCost = candidate.cost;
					removedFrom = from;
					removedTo = to;
				}
				this.adjacency[from] = savedFrom;
				this.adjacency[to] = savedTo;
			}
		}
		else
		{
			for (int j = base.path.size() - 2; j >= 0; --j)
			{
				final int from = (int) base.path.elementAt(j);
				final int to = (int) base.path.elementAt(j + 1);
				final Edge[] savedFrom = copyEdges(this.adjacency[from]);
				final Edge[] savedTo = copyEdges(this.adjacency[to]);
				this.removeEdge(from, to);
				final Route candidate;
				if ((candidate = this.findRoute(0, false)).cost < bestCost && isAcceptable(candidate, reference, existing) && (candidate.transfers <= 0 || countRouteChanges(candidate) == 0))
				{
					best = candidate;
					bestCost = candidate.cost;
					removedFrom = from;
					removedTo = to;
				}
				this.adjacency[from] = savedFrom;
				this.adjacency[to] = savedTo;
			}
		}
		if (best != null)
		{
			this.removeEdge(removedFrom, removedTo);
		}
		return best;
	}

	private static int countRouteChanges(final Route route)
	{
		if (route != null && route.transfers > 0)
		{
			final int[] consecutive = new int[1];
			countLineChanges(route.path, consecutive);
			return consecutive[0];
		}
		return 0;
	}

	private static boolean isDuplicate(final Route route, final Vector routes)
	{
		if (routes != null && !routes.isEmpty())
		{
			final int hash = routeHash(route.path);
			for (int i = 0; i < routes.size(); ++i)
			{
				if (hash == routeHash(((Route) routes.elementAt(i)).path))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Follows previous back from end, so the path is ordered from end to start. end must be
	 * reachable from start.
	 */
	private Vector buildPath(final int start, final int end)
	{
		final Vector<Integer> path = new Vector<Integer>();
		int i = end;
		path.addElement(new Integer(end));
		while (i != start)
		{
			i = this.previous[i];
			path.addElement(new Integer(i));
		}
		return path;
	}

	// Counts line changes along the path; consecutive[0] receives the number of changes directly following another change.
	private static int countLineChanges(final Vector path, final int[] consecutive)
	{
		int changes = 0;
		// Starting lastChange at -2 keeps a change at the first pair from counting as consecutive.
		// Lines A, B, C give 2 changes and 1 consecutive.
		int lastChange = -2;
		consecutive[0] = 0;
		for (int i = 0; i < path.size() - 1; ++i)
		{
			final int from = (int) path.elementAt(i);
			final int to = (int) path.elementAt(i + 1);
			final MapNode fromNode = (MapNode) AppState.nodes.elementAt(from);
			final MapNode toNode = (MapNode) AppState.nodes.elementAt(to);
			if (fromNode.line != toNode.line)
			{
				++changes;
				if (lastChange == i - 1)
				{
					++consecutive[0];
				}
				lastChange = i;
			}
		}
		return changes;
	}

	/**
	 * Copies only the array, so the Edge objects are shared, but the array itself is safe from the
	 * nulling that removeEdge does.
	 */
	private static Edge[] copyEdges(final Edge[] edges)
	{
		final Edge[] copy = new Edge[edges.length];
		for (int i = 0; i < edges.length; ++i)
		{
			copy[i] = edges[i];
		}
		return copy;
	}

	private static boolean isAcceptable(final Route candidate, final Route reference, final Vector existing)
	{
		// The candidate may be at most 14 minutes slower, and the integer ratio must be under 2.
		// Against a 10-minute reference, 19 passes and 20 fails. A 0-minute reference skips the
		// ratio test.
		return candidate != null && candidate.minutes - reference.minutes <= 14 && (reference.minutes == 0 || candidate.minutes / reference.minutes < 2) && !isDuplicate(candidate, existing);
	}

	/**
	 * Removes the first from-to edge and the first to-from edge, compacting each row, which can
	 * leave it empty. Returns false if either edge is missing, even when the first side was
	 * already removed.
	 */
	private boolean removeEdge(final int from, final int to)
	{
		boolean found = false;
		for (int i = 0; i < this.adjacency[from].length; ++i)
		{
			if (this.adjacency[from][i].target == to)
			{
				this.adjacency[from][i] = null;
				found = true;
				break;
			}
		}
		if (!found)
		{
			return false;
		}
		final Edge[] keptFrom = new Edge[this.adjacency[from].length - 1];
		if (keptFrom.length != 0)
		{
			int pos = 0;
			for (int j = 0; j < this.adjacency[from].length; ++j)
			{
				if (this.adjacency[from][j] != null)
				{
					keptFrom[pos++] = this.adjacency[from][j];
				}
			}
		}
		this.adjacency[from] = keptFrom;
		found = false;
		for (int k = 0; k < this.adjacency[to].length; ++k)
		{
			if (this.adjacency[to][k].target == from)
			{
				this.adjacency[to][k] = null;
				found = true;
				break;
			}
		}
		if (!found)
		{
			return false;
		}
		final Edge[] keptTo = new Edge[this.adjacency[to].length - 1];
		if (keptTo.length != 0)
		{
			int pos = 0;
			for (int l = 0; l < this.adjacency[to].length; ++l)
			{
				if (this.adjacency[to][l] != null)
				{
					keptTo[pos++] = this.adjacency[to][l];
				}
			}
		}
		this.adjacency[to] = keptTo;
		return true;
	}

	// Builds the undirected graph; links between different lines get the extra transfer cost.
	private void buildGraph(final int transferCost)
	{
		// Nodes without links keep a null row. Each link adds an edge in both directions with the
		// same cost, and each row grows by one element per edge.
		this.adjacency = new Edge[AppState.nodes.size()][];
		for (int i = 0; i < AppState.links.size(); ++i)
		{
			final Link link = (Link) AppState.links.elementAt(i);
			boolean lineChange = false;
			final MapNode fromNode = (MapNode) AppState.nodes.elementAt(link.from);
			final MapNode toNode = (MapNode) AppState.nodes.elementAt(link.to);
			if (fromNode.line != toNode.line)
			{
				lineChange = true;
			}
			final Edge edge = new Edge(link.to, link.cost + (lineChange ? transferCost : 0));
			if (this.adjacency[link.from] == null)
			{
				final Edge[] single;
				(single = new Edge[1])[0] = edge;
				this.adjacency[link.from] = single;
			}
			else
			{
				final Edge[] grown = new Edge[this.adjacency[link.from].length + 1];
				System.arraycopy(this.adjacency[link.from], 0, grown, 0, grown.length - 1);
				grown[grown.length - 1] = edge;
				this.adjacency[link.from] = grown;
			}
			final Edge reverse = new Edge(link.from, link.cost + (lineChange ? transferCost : 0));
			if (this.adjacency[link.to] == null)
			{
				final Edge[] single;
				(single = new Edge[1])[0] = reverse;
				this.adjacency[link.to] = single;
			}
			else
			{
				final Edge[] grown = new Edge[this.adjacency[link.to].length + 1];
				System.arraycopy(this.adjacency[link.to], 0, grown, 0, grown.length - 1);
				grown[grown.length - 1] = reverse;
				this.adjacency[link.to] = grown;
			}
		}
	}

	public final int getFromIndex()
	{
		return this.fromIndex;
	}

	public final void setFromIndex(final int fromIndex)
	{
		synchronized (this.lock)
		{
			if (this.fromIndex != fromIndex)
			{
				// A pending result is invalidated, and the worker is woken to compute the new
				// pair.
				this.ready = false;
				this.fromIndex = fromIndex;
				// Clearing an index also clears the remembered one, so choosing the same station
				// again later computes a new result.
				if (fromIndex == -1)
				{
					this.lastFromIndex = fromIndex;
				}
				this.ready = false;
				this.lock.notify();
			}
		}
	}

	public final int getToIndex()
	{
		return this.toIndex;
	}

	public final void setToIndex(final int toIndex)
	{
		synchronized (this.lock)
		{
			if (this.toIndex != toIndex)
			{
				this.ready = false;
				this.toIndex = toIndex;
				if (toIndex == -1)
				{
					this.lastToIndex = toIndex;
				}
				this.ready = false;
				this.lock.notify();
			}
		}
	}

	public final int getExtra()
	{
		return this.extra;
	}

	public final void setExtra(final int extra)
	{
		this.extra = extra;
	}

	public final void setMaxRoutes(final int maxRoutes)
	{
		this.maxRoutes = maxRoutes;
		// Clears both indices and resizes the result arrays. This does not take lock.
		this.resetState();
	}

	public final int getMaxTransfers()
	{
		return this.maxTransfers;
	}

	public final void setMaxTransfers(final int maxTransfers)
	{
		// While maxRoutes is still 0, the same value also becomes the route limit, which resets
		// the state.
		if (this.maxRoutes == 0)
		{
			this.setMaxRoutes(maxTransfers);
		}
		this.maxTransfers = maxTransfers;
	}

	public final boolean isReady()
	{
		return this.ready;
	}

	static
	{
		instanceLock = new Object();
	}
}
