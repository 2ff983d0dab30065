/*
 * Spring Data JPA storage for groups; findByName returns every group with exactly that name,
 * possibly none.
 */
package ru.selreria.odgassist.service.spring_implementation.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

import ru.selreria.odgassist.model.DivGroup;

public interface DivGroupRepository extends JpaRepository<DivGroup, Long> {
    List<DivGroup> findByName(String name);
}
