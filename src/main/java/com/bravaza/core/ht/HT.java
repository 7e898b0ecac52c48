/*
 * Wraps one injected EntityManager. Each call gets its own transaction unless one is already open,
 * and checked exceptions also roll it back.
 */
package com.bravaza.core.ht;

import com.bravaza.core.ht.pojo.QP;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.Transactional;

import org.springframework.stereotype.Component;

/**
 * JPA数据访问 每个方法自带事务
 */
@Component
@Transactional(rollbackOn = Exception.class)
public class HT {
    @PersistenceContext
    private EntityManager em;

    public List<?> search(QP qp) {
        // For example, desc("id") then desc("createTime") gives " order by id desc, createTime
        // desc"; with no orders there is no clause.
        String order = qp.getOrders().isEmpty() ? "" : " order by " + String.join(", ", qp.getOrders());
        return em.createQuery("from " + qp.getEntityName() + order).getResultList();
    }

    public <T> T load(Class<T> type, String id) {
        return em.find(type, id);
    }

    public void save(Object entity) {
        em.persist(entity);
    }

    public void update(Object entity) {
        em.merge(entity);
    }

    public void delete(Object entity) {
        // remove needs a managed instance, so a detached entity is merged first.
        em.remove(em.merge(entity));
    }
}
