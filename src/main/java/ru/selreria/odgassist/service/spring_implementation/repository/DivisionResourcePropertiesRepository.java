/*
 * Spring Data JPA storage for resource properties; findByDivision derives a query on the division
 * link and returns all properties of that methodics, or an empty list.
 */
package ru.selreria.odgassist.service.spring_implementation.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.resource.DivisionResourceProperties;

public interface DivisionResourcePropertiesRepository extends JpaRepository<DivisionResourceProperties, Long> {
    List<DivisionResourceProperties> findByDivision(Division division);
}
