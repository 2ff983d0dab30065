/*
 * Spring Data JPA repository for ResourceType entities, with name lookups that Spring derives from
 * the method names.
 */
package ru.selreria.odgassist.service.spring_implementation.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.resource.ResourceType;

public interface ResourceTypeRepository extends JpaRepository<ResourceType, Long> {
    /**
     * Runs the same query as findByName, because Spring ignores the words between find and By.
     */
    List<ResourceType> findResourceTypesByName(String name);

    List<ResourceType> findByName(String name);

    List<ResourceType> findByNameAndDivGroup(String name, DivGroup divGroup);
}
