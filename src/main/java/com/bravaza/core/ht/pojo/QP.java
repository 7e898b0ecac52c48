/*
 * Holds the entity name for a query plus its sort clauses, appended in call order so the first
 * desc call is the primary sort.
 */
package com.bravaza.core.ht.pojo;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * 查询参数 实体名与排序
 */
@Getter
@RequiredArgsConstructor
public class QP {
    private final String entityName;
    private final List<String> orders = new ArrayList<>();

    public void desc(String property) {
        orders.add(property + " desc");
    }
}
