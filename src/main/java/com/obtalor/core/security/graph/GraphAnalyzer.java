/*
 * Detects rating rings. On each call it reads every stored RATING_GIVEN event and builds a
 * directed graph, with an edge from giver to target for each rating of 4 or more. It then splits
 * the graph into strongly connected components with Tarjan's algorithm. A giver and target in the
 * same multi-player component, meaning high ratings lead from each to the other, get a weight
 * factor of 0.2, and any other pair gets 1.0. No graph is kept between calls.
 */
package com.obtalor.core.security.graph;

import com.obtalor.core.database.SimpleDatabaseService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GraphAnalyzer {
    private final SimpleDatabaseService database;

    public GraphAnalyzer(SimpleDatabaseService database) {
        this.database = database;
    }

    /**
     * Проверяет, попадают ли два игрока в зацикленную сеть (накрутку)
     */
    public double getClusterPenaltyWeight(String giverUuid, String targetUuid) {
        Map<String, List<String>> graph = buildHighRatingGraph();
        List<Set<String>> components = findStronglyConnectedComponents(graph);

        for (Set<String> cluster : components) {
            // Components of size one are skipped, so a player who only rated himself is not
            // penalized. For example, A→B, B→C and C→A form {A, B, C}, so A rating B gets 0.2.
            if (cluster.size() > 1 && cluster.contains(giverUuid) && cluster.contains(targetUuid)) {
                return 0.2; // Паутина найдена, жестко режем вес до 20%
            }
        }
        return 1.0; // Все чисто
    }

    /**
     * Строит граф высоких оценок, напрямую вытаскивая giverUuid из JSON строки
     */
    private Map<String, List<String>> buildHighRatingGraph() {
        Map<String, List<String>> graph = new HashMap<>();
        // Запрашиваем сырые данные из таблицы ивентов (без десериализации в классы)
        String sql = "SELECT aggregate_id, event_data FROM rp_events WHERE event_type = 'RATING_GIVEN'";
        
        try (Connection conn = database.getDataSource().getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
             
            while (rs.next()) {
                // The event's aggregate id is taken as the rated player.
                String target = rs.getString("aggregate_id");
                String jsonStr = rs.getString("event_data");
                
                // В БД JSON может сохраниться как сырая строка {"rating": 5...} или как JSON-в-строке ("{\"rating\": 5...}")
                if (jsonStr != null) {
                    // Снимаем внешние кавычки и экранирование, если JSON сохранен строкой
                    if (jsonStr.startsWith("\"") && jsonStr.endsWith("\"")) {
                        // Only escaped quotes are restored; other escape sequences stay as they
                        // are.
                        jsonStr = jsonStr.substring(1, jsonStr.length() - 1).replace("\\\"", "\"");
                    }
                    
                    try {
                        JsonObject json = JsonParser.parseString(jsonStr).getAsJsonObject();
                        if (json.has("rating") && json.has("giverUuid")) {
                            int rating = json.get("rating").getAsInt();
                            // Only ratings of 4 and above become edges; repeated ratings add
                            // duplicate edges, which do not change the components.
                            if (rating >= 4) {
                                String giver = json.get("giverUuid").getAsString();
                                graph.computeIfAbsent(giver, k -> new ArrayList<>()).add(target);
                            }
                        }
                    } catch (Exception ignore) {
                        // Поврежденный JSON или неверный формат - пропускаем
                    }
                }
            }
        } catch (SQLException e) {
            // On a database error the edges read so far are kept; with none, every pair gets 1.0.
            e.printStackTrace();
        }
        return graph;
    }

    private List<Set<String>> findStronglyConnectedComponents(Map<String, List<String>> graph) {
        List<Set<String>> scc = new ArrayList<>();
        Map<String, Integer> ids = new HashMap<>();
        Map<String, Integer> low = new HashMap<>();
        Set<String> onStack = new HashSet<>();
        Deque<String> stack = new ArrayDeque<>();
        // A one-element array lets the recursive calls share and advance a single visit counter.
        int[] idCounter = {0};

        for (String node : graph.keySet()) {
            if (!ids.containsKey(node)) {
                dfsTarjan(node, graph, ids, low, onStack, stack, idCounter, scc);
            }
        }

        return scc;
    }

    private void dfsTarjan(String at, Map<String, List<String>> graph, Map<String, Integer> ids,
                           Map<String, Integer> low, Set<String> onStack, Deque<String> stack, int[] idCounter,
                           List<Set<String>> scc) {
        stack.push(at);
        onStack.add(at);
        ids.put(at, idCounter[0]);
        low.put(at, idCounter[0]);
        idCounter[0]++;

        // Players who never rated anyone have no key, so they are visited with no outgoing edges.
        for (String to : graph.getOrDefault(at, Collections.emptyList())) {
            if (!ids.containsKey(to)) {
                dfsTarjan(to, graph, ids, low, onStack, stack, idCounter, scc);
                // After the child returns, its low-link can lower this node's when the child
                // reaches back to a node still on the stack.
                low.put(at, Math.min(low.get(at), low.get(to)));
            } else if (onStack.contains(to)) {
                // A visited node still on the stack lies in the current component, so its id can
                // lower the low-link; nodes already assigned to a component are ignored.
                low.put(at, Math.min(low.get(at), ids.get(to)));
            }
        }

        // A node whose id equals its low-link is a component root, and every node above it on the
        // stack belongs to its component.
        if (ids.get(at).equals(low.get(at))) {
            Set<String> component = new HashSet<>();
            String node;
            do {
                node = stack.pop();
                onStack.remove(node);
                component.add(node);
            } while (!node.equals(at));
            scc.add(component);
        }
    }
}
