/*
 * Spring Data JPA storage for templates. The JPQL query binds its first argument to ?1 and returns
 * every template with exactly that name, or an empty list.
 */
package ru.selreria.odgassist.service.spring_implementation.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

import ru.selreria.odgassist.model.ProcessTemplate;

public interface ProcessTemplateRepository extends JpaRepository<ProcessTemplate, Long> {
    @Query("select p from ProcessTemplate p where p.name = ?1")
    List<ProcessTemplate> findByProcessTemplatesName(String name);
}
