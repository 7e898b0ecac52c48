/*
 * Gives each entity a string id and a creation time, both filled by a JPA callback just before the
 * entity is first inserted.
 */
package com.bravaza.core.entity;

import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import java.util.Date;

import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;

import lombok.Getter;
import lombok.Setter;

/**
 * 实体基类 保存时生成编号与创建时间
 */
@MappedSuperclass
@Getter
@Setter
public abstract class BaseEntity {
    @Id
    private String id;

    private Date createTime;

    @PrePersist
    void prePersist() {
        // Only a blank id is replaced with a hyphen-free UUID, so an id the caller set survives.
        if (StrUtil.isBlank(id)) id = IdUtil.simpleUUID();
        createTime = new Date();
    }
}
